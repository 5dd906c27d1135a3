/*
 * Shows a FAQ and, each time the fragment resumes, works out why the phone cannot talk to a watch.
 * onCreateView calls Settings.errors and then adds pairs of subheads and HTML answers from string
 * resources to the appsettings container. onResume hides six error views and buttons, which it
 * looks up through the activity rather than this fragment's view. It then runs its checks in
 * order: Pebble app installed, watch connected, app messages supported. The first failing check
 * reveals its message and wires its button; if all pass, the firmware version is requested.
 */
package pridatra.pebblecalendar;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.getpebble.android.kit.PebbleKit;

import java.util.Locale;

public class FragmentHelp extends Fragment {
    EditText input;
    View view;

    public FragmentHelp() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_app, container, false);
        LinearLayout appholder = (LinearLayout) view.findViewById(R.id.appsettings);
        Settings.errors(getActivity(), appholder);
        Settings.title(getActivity(), appholder, R.string.faq);

        // getLanguage() returns the lowercase language code without region, so en_GB and en_US
        // both skip the translation entry while de_DE shows it.
        if(!Locale.getDefault().getLanguage().equals("en")) {
            Settings.subhead(getActivity(), appholder, R.string.faq_translate);
            Settings.html(getActivity(), appholder, R.string.faq_translate_ans);
        }
        Settings.subhead(getActivity(), appholder, R.string.faq_use);
        Settings.html(getActivity(), appholder, R.string.faq_use_ans);

        Settings.subhead(getActivity(), appholder, R.string.faq_installation_type);
        Settings.html(getActivity(), appholder, R.string.faq_installation_type_ans);

        Settings.subhead(getActivity(), appholder, R.string.faq_update_how);
        Settings.html(getActivity(), appholder, R.string.faq_update_how_ans);

        Settings.subhead(getActivity(), appholder, R.string.faq_update_when);
        Settings.html(getActivity(), appholder, R.string.faq_update_when_ans);

        Settings.subhead(getActivity(), appholder, R.string.faq_trunc);
        Settings.html(getActivity(), appholder, R.string.faq_trunc_ans);

        Settings.subhead(getActivity(), appholder, R.string.faq_more);
        Settings.html(getActivity(), appholder, R.string.faq_more_ans);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // hide all error messages, then check for a connected pebble watch
        getActivity().findViewById(R.id.errorNoPebble).setVisibility(View.GONE);
        getActivity().findViewById(R.id.installApp).setVisibility(View.GONE);
        getActivity().findViewById(R.id.errorNoWatch).setVisibility(View.GONE);
        getActivity().findViewById(R.id.connectWatch).setVisibility(View.GONE);
        getActivity().findViewById(R.id.errorUpdate).setVisibility(View.GONE);
        getActivity().findViewById(R.id.updateWatch).setVisibility(View.GONE);

        // Only the first failing check is reported: with no watch connected and old firmware, just
        // the no-watch message appears.
        if (!Pebble.appInstalledOrNot(getActivity())) appNotInstalled();
        else if (!PebbleKit.isWatchConnected(getActivity())) watchNotConnected();
        else if (!PebbleKit.areAppMessagesSupported(getActivity())) appMessagesNotSupported();
        else {
            Pebble.getFWVersion(getActivity());
        }
        // Called on every resume whatever the checks found; its result is not used here.
        Pebble.ready(getActivity());
    }

    @Override
    public void onPause() {
        // Only calls super; the click listeners set on the activity's buttons stay attached.
        super.onPause();
    }

    /**
     * Shows the missing-Pebble-app error and makes the install button open the store page for the
     * Pebble app.
     */
    private void appNotInstalled() {
        getActivity().findViewById(R.id.errorNoPebble).setVisibility(View.VISIBLE);
        Button installApp = (Button) getActivity().findViewById(R.id.installApp);
        installApp.setVisibility(View.VISIBLE);
        installApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The market: scheme opens the Play Store app; if no activity handles it, the
                    // ActivityNotFoundException path opens the web listing instead.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.getpebble.android")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=com.getpebble.android")));
                }
            }
        });
    }

    private void watchNotConnected() {
        getActivity().findViewById(R.id.errorNoWatch).setVisibility(View.VISIBLE);
        Button connectWatch = (Button) getActivity().findViewById(R.id.connectWatch);
        connectWatch.setVisibility(View.VISIBLE);
        connectWatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button and the firmware update button both hand off to Pebble.openApp.
                Pebble.openApp(getActivity());
            }
        });
    }

    /**
     * Reached only when the Pebble app is installed and a watch is connected but app messages are
     * not supported.
     */
    private void appMessagesNotSupported() {
        getActivity().findViewById(R.id.errorUpdate).setVisibility(View.VISIBLE);
        Button updateWatch = (Button) getActivity().findViewById(R.id.updateWatch);
        updateWatch.setVisibility(View.VISIBLE);
        updateWatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pebble.openApp(getActivity());
            }
        });
    }

}
