/*
 * Builds the settings screen for the watchface whose UUID is Pebble.W_AGE_UUID, and keeps a
 * message link to it open while the fragment is resumed. onCreateView inflates fragment_app and
 * fills its appsettings container through Settings helpers, or shows only an upgrade prompt when
 * Pebble.plus is false. onResume does its work only when plus holds: it swaps in FragmentHelp if
 * Pebble.ready fails, registers ack and data receivers filtered by the UUID, and pings through
 * Pebble.start. onPause unregisters both receivers. The receivers write into the view field that
 * onCreateView sets earlier in the lifecycle.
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
public class FragmentAgendaface extends Fragment {
    EditText input;
    View view;
    private final String uuid = Pebble.W_AGE_UUID;
    private PebbleKit.PebbleAckReceiver ackReceiver;
    private PebbleKit.PebbleDataReceiver dataReceiver;

    public FragmentAgendaface() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Read once per view creation; it picks which content is built, and inside the else branch
        // it is always true when passed to the event-lines spinner.
        boolean plus = Pebble.plus(getActivity());
        view = inflater.inflate(R.layout.fragment_app, container, false);
        LinearLayout appholder = (LinearLayout) view.findViewById(R.id.appsettings);
        if (!plus) { // plus not available, ask user to upgrade
            Settings.heading(getActivity(), appholder, R.string.agendaface);
            Settings.askUpgrade(getActivity(), appholder, R.string.upgrade_message2);
        }
        else {
            Settings.buttons(getActivity(), view);

            // agenda layout options
            Settings.heading(getActivity(), appholder, R.string.agenda_settings);
            // Arguments are an icon resource or 0, label and prompt strings, the UUID, the option
            // key and the choices array; the second spinner adds plus as a trailing flag.
            Settings.spinner(getActivity(), appholder, 0, R.string.agenda_title_lines_settings,
                    R.string.agenda_title_lines_settings, uuid, "agenda_title_lines", R.array.agenda_title_lines);
            Settings.spinner(getActivity(), appholder, 0, R.string.agenda_event_lines_settings,
                    R.string.agenda_event_lines_settings, uuid, "agenda_event_lines", R.array.agenda_event_lines, plus);

            // event options
            Settings.heading(getActivity(), appholder, R.string.event_settings);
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
        }
        return view;
    }

    // on resume, install pebble app if necessary and try to establish a comm link
    @Override
    public void onResume() {
        super.onResume();
        // Without plus nothing is registered, so onPause finds both receivers null and skips
        // unregistering.
        if (Pebble.plus(getActivity())) {
            // The replace is only committed, not waited for, so the rest of this method still
            // registers receivers; onPause releases them when the fragment leaves.
            if (!Pebble.ready(getActivity())) {
                getActivity().getFragmentManager().beginTransaction()
                        .replace(R.id.appFrag, new FragmentHelp()).commit();
            }
            // Math.random() is in [0, 1), so ping ranges from 0 to 249; for example 0.5 gives
            // floor(125.0) = 125. It is passed to Pebble.start, and receiveAck compares incoming
            // ids against it.
            final int ping = (int) Math.floor(Math.random()*250);
            ackReceiver = new PebbleKit.PebbleAckReceiver(UUID.fromString(uuid)) {
                @Override
                public void receiveAck(Context context, int transactionId) {
                    // Acks with any other transaction id are ignored; a match means the watchface
                    // answered, so install is hidden and update shown.
                    if (transactionId==ping) {
                        view.findViewById(R.id.install).setVisibility(View.GONE);
                        view.findViewById(R.id.update).setVisibility(View.VISIBLE);
                    }
                }
            };

            dataReceiver = new PebbleKit.PebbleDataReceiver(UUID.fromString(uuid)) {
                @Override
                public void receiveData(Context context, int transactionId, PebbleDictionary data) {
                    // Any data message also proves the watchface is installed; the cast requires
                    // the host activity to be MainActivity.
                    view.findViewById(R.id.install).setVisibility(View.GONE);
                    view.findViewById(R.id.update).setVisibility(View.VISIBLE);
                    Pebble.UpdateCheck((MainActivity) getActivity(), data, uuid);
                }
            };
            // Registered before Pebble.start so that a reply to the ping can be caught.
            PebbleKit.registerReceivedAckHandler(getActivity(), ackReceiver);
            PebbleKit.registerReceivedDataHandler(getActivity(), dataReceiver);
            Pebble.start(getActivity(), uuid, ping);
            Settings.installButton(getActivity(), view, uuid);
            Settings.selectCalendars(getActivity(), view, uuid);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each field is nulled after unregistering so that a later pause does not unregister the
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
