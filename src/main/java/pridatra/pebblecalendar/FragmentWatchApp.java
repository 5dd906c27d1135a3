/*
 * Builds the settings screen for the watch app whose UUID is Pebble.W_APP_UUID, and keeps a
 * message link to it open while the fragment is resumed. onCreateView inflates fragment_app and
 * fills its appsettings container with headed groups of Settings spinners and text fields. Unlike
 * the watchface screen, it is built whether or not Pebble.plus holds; plus is only passed to some
 * spinners and decides whether the description option appears. onResume swaps in FragmentHelp if
 * Pebble.ready fails, registers ack and data receivers filtered by the UUID, and pings through
 * Pebble.start. onPause unregisters both receivers.
 */
package pridatra.pebblecalendar;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.UUID;

@SuppressWarnings("unused")
public class FragmentWatchApp extends Fragment {
    EditText input;
    View view;
    /**
     * Parsed into a UUID for the receivers and handed, next to an option key, to each Settings
     * helper that takes one.
     */
    private final String uuid = Pebble.W_APP_UUID;
    private PebbleKit.PebbleAckReceiver ackReceiver;
    private PebbleKit.PebbleDataReceiver dataReceiver;

    public FragmentWatchApp() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Read once per view creation; it is passed as the trailing flag to the display-days,
        // event-lines and description spinners, and it decides whether the description option is
        // added.
        boolean plus = Pebble.plus(getActivity());
        view = inflater.inflate(R.layout.fragment_app, container, false);
        LinearLayout appholder = (LinearLayout) view.findViewById(R.id.appsettings);
        Settings.buttons(getActivity(), view);

        // app options
        Settings.heading(getActivity(), appholder, R.string.app_settings);
        // Arguments are an icon resource or 0, label and prompt strings, the UUID, the option key
        // such as "window", and the choices array.
        Settings.spinner(getActivity(), appholder, 0, R.string.default_window,
                R.string.default_window, uuid, "window", R.array.default_window_array);

        // calendar options
        Settings.heading(getActivity(), appholder, R.string.calendar_settings);
        Settings.spinner(getActivity(), appholder, 0, R.string.select_day,
                R.string.select_day, uuid, "day", R.array.day_array2);
        // Both the icon and the label are 0 here, which leaves only the prompt string.
        Settings.spinner(getActivity(), appholder, 0, 0,
                R.string.select_weekno, uuid, "weekno", R.array.weekno_array);

        // calendar layout options
        Settings.subhead(getActivity(), appholder, R.string.calendar_parts);
        Settings.spinner(getActivity(), appholder, 0, R.string.select_time,
                R.string.select_time, uuid, "time", R.array.yesno_array);
        Settings.spinner(getActivity(), appholder, 0, R.string.select_displaydays,
                R.string.select_displaydays, uuid, "displaydays", R.array.yesno_array, plus);
        // Saved under the key "hidelastprev", not under a name taken from the select_nextprev
        // label.
        Settings.spinner(getActivity(), appholder, 0, R.string.select_nextprev,
                R.string.select_nextprev, uuid, "hidelastprev", R.array.noyes_array);

        // calendar style options
        Settings.subhead(getActivity(), appholder, R.string.calendar_style);
        Settings.spinner(getActivity(), appholder, 0, R.string.select_color,
                R.string.select_color, uuid, "color", R.array.color_array);
        Settings.spinner(getActivity(), appholder, 0, R.string.select_boldevents,
                R.string.select_boldevents, uuid, "boldevents", R.array.yesno_array);
        Settings.spinner(getActivity(), appholder, 0, R.string.select_grid,
                R.string.select_grid, uuid, "grid", R.array.yesno_array);
        Settings.spinner(getActivity(), appholder, 0, R.string.select_invert,
                R.string.select_invert, uuid, "invert", R.array.yesno_array);

        // agenda layout options
        Settings.heading(getActivity(), appholder, R.string.agenda_settings);
        Settings.spinner(getActivity(), appholder, 0, R.string.agenda_title_lines_settings,
                R.string.agenda_title_lines_settings, uuid, "agenda_title_lines", R.array.agenda_title_lines);
        Settings.spinner(getActivity(), appholder, 0, R.string.agenda_event_lines_settings,
                R.string.agenda_event_lines_settings, uuid, "agenda_event_lines", R.array.agenda_event_lines, plus);
        // Shown only without plus, so the plus flag passed to this spinner is always false.
        if (!plus) {
            Settings.subhead(getActivity(), appholder, R.string.agenda_details);
            Settings.spinner(getActivity(), appholder, 0, R.string.agenda_locationDescription,
                    R.string.agenda_locationDescription, uuid, "agenda_showdescription", R.array.noyes_array, plus);
        }

        // event options
        Settings.heading(getActivity(), appholder, R.string.event_settings);
        // Settings.calendars here and Settings.selectCalendars in onResume both receive the same
        // UUID.
        Settings.calendars(getActivity(), appholder, uuid);
        Settings.spinner(getActivity(), appholder, R.drawable.allday, 0,
                R.string.select_allday, uuid, "allday2", R.array.allday_array);
        Settings.spinner(getActivity(), appholder, R.drawable.busy, 0,
                R.string.select_busy, uuid, "busy2", R.array.busy_array);
        Settings.text(getActivity(), appholder, R.drawable.title, R.string.match_title,
                R.string.match_title, uuid, "title");
        Settings.text(getActivity(), appholder, R.drawable.description, R.string.match_description,
                R.string.match_description, uuid, "description");
        Settings.text(getActivity(), appholder, R.drawable.location, R.string.match_location,
                R.string.match_location, uuid, "location");

        return view;
    }

    // on resume, try to establish a comm link
    @Override
    public void onResume() {
        super.onResume();
        // Unlike the watchface screen, there is no plus check. The replacement is committed
        // without waiting, so the rest of onResume still registers receivers and pings.
        if (!Pebble.ready(getActivity())) {
            getActivity().getFragmentManager().beginTransaction()
                    .replace(R.id.appFrag, new FragmentHelp()).commit();
        }

        // Math.random() is in [0, 1), so ping falls between 0 and 249; for example 0.42 gives
        // floor(105.0) = 105. It is passed to Pebble.start, and receiveAck compares incoming ids
        // against it.
        final int ping = (int) Math.floor(Math.random()*250);
        ackReceiver = new PebbleKit.PebbleAckReceiver(UUID.fromString(uuid)) {
            @Override
            public void receiveAck(Context context, int transactionId) {
                // Acks for other ids are ignored; a match means the watch app replied, so install
                // is hidden and update shown.
                if (transactionId==ping) {
                    view.findViewById(R.id.install).setVisibility(View.GONE);
                    view.findViewById(R.id.update).setVisibility(View.VISIBLE);
                }
            }
        };

        dataReceiver = new PebbleKit.PebbleDataReceiver(UUID.fromString(uuid)) {
            @Override
            public void receiveData(Context context, int transactionId, PebbleDictionary data) {
                view.findViewById(R.id.install).setVisibility(View.GONE);
                view.findViewById(R.id.update).setVisibility(View.VISIBLE);
                // Any data message also proves the app is installed. UpdateCheck gets the
                // dictionary, and the cast requires MainActivity as the host.
                Pebble.UpdateCheck((MainActivity) getActivity(), data, uuid);
            }
        };
        // Registered before Pebble.start so that a reply to the ping is not missed.
        PebbleKit.registerReceivedAckHandler(getActivity(), ackReceiver);
        PebbleKit.registerReceivedDataHandler(getActivity(), dataReceiver);
        Pebble.start(getActivity(), uuid, ping);
        Settings.installButton(getActivity(), view, uuid);
        Settings.selectCalendars(getActivity(), view, uuid);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Fields are nulled after unregistering so that a repeated pause does not unregister the
        // same receiver twice.
        if (dataReceiver != null) {
            getActivity().unregisterReceiver(dataReceiver);
            dataReceiver = null;
        }
        if (ackReceiver != null) {
            getActivity().unregisterReceiver(ackReceiver);
            ackReceiver = null;
        }
    }
}
