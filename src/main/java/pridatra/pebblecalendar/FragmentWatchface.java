/*
 * Builds the watchface settings screen and, while the fragment is resumed, checks whether the
 * watchface is on the watch and up to date. onCreateView inflates the layout and adds settings
 * rows through the Settings helpers, all bound to the watchface UUID. onResume registers an ack
 * receiver and a data receiver for that UUID, then sends a ping and launches the watchface. Either
 * reply switches the install button to the update button, and received data is passed on to
 * Pebble.UpdateCheck. onPause unregisters both receivers, so each resume starts with a new pair.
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

public class FragmentWatchface extends Fragment { 
    /**
     * Created fresh in every onResume and set to null in onPause, so each receiver is unregistered
     * at most once.
     */
    private PebbleKit.PebbleAckReceiver ackReceiver;
	private PebbleKit.PebbleDataReceiver dataReceiver;
	/**
	 * Kept as a field because both receivers toggle the install and update buttons long after
	 * onCreateView has returned.
	 */
	View view;
    /**
     * Passed to every Settings helper and used to key both receivers and the ping, so the whole
     * screen acts on the watchface rather than the other watch programs.
     */
    private final String uuid = Pebble.W_FAC_UUID;
    EditText input; 
 
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// True only when this package's signature matches the companion package (see Pebble.plus);
		// it is passed as the extra last argument to four of the spinner rows.
		boolean plus = Pebble.plus(getActivity());
		view =	inflater.inflate(R.layout.fragment_app, container, false);
		LinearLayout appholder = (LinearLayout) view.findViewById(R.id.appsettings);
		Settings.buttons(getActivity(), view);
		Settings.heading(getActivity(), appholder, R.string.watchface_settings);
		// Rows appear in appholder in the order they are added; each string such as "day" or
		// "weekno" is the key that the row is stored under for this UUID.
		Settings.spinner(getActivity(), appholder, 0, R.string.select_day, R.string.select_day, uuid, "day", R.array.day_array2);
		Settings.spinner(getActivity(), appholder, 0, 0, R.string.select_weekno, uuid, "weekno", R.array.weekno_array);
		Settings.spinner(getActivity(), appholder, 0, 0, R.string.select_weekshow, uuid, "weekstoshow", R.array.weekshow_array);
		Settings.subhead(getActivity(), appholder, R.string.calendar_parts);
		Settings.spinner(getActivity(), appholder, 0, R.string.select_calagenda, R.string.select_calagenda, uuid, "hidecalagenda", R.array.noyes_array, plus);
		Settings.spinner(getActivity(), appholder, 0, R.string.select_time, R.string.select_time, uuid, "time", R.array.yesno_array);
		Settings.spinner(getActivity(), appholder, 0, R.string.select_displaydate, R.string.select_displaydate, uuid, "displaydate", R.array.yesno_array, plus);
		Settings.spinner(getActivity(), appholder, 0, R.string.select_displaydays, R.string.select_displaydays, uuid, "displaydays", R.array.yesno_array, plus);
		Settings.spinner(getActivity(), appholder, 0, R.string.select_nextprev, R.string.select_nextprev, uuid, "hidelastprev", R.array.noyes_array);
		Settings.subhead(getActivity(), appholder, R.string.calendar_style);
		Settings.spinner(getActivity(), appholder, 0, R.string.select_color, R.string.select_color, uuid, "color", R.array.color_array);
		Settings.spinner(getActivity(), appholder, 0, R.string.select_boldevents, R.string.select_boldevents, uuid, "boldevents", R.array.yesno_array);
		Settings.spinner(getActivity(), appholder, 0, R.string.select_grid, R.string.select_grid, uuid, "grid", R.array.yesno_array);
		Settings.spinner(getActivity(), appholder, 0, R.string.select_invert, R.string.select_invert, uuid, "invert", R.array.yesno_array);
		Settings.spinner(getActivity(), appholder, 0, R.string.select_calagendainvert, R.string.select_calagendainvert, uuid, "invertgenda", R.array.noyes_array, plus);
		Settings.heading(getActivity(), appholder, R.string.event_settings);
		Settings.calendars(getActivity(), appholder, uuid);
		Settings.spinner(getActivity(), appholder, R.drawable.allday, 0, R.string.select_allday, uuid, "allday2", R.array.allday_array);
		Settings.spinner(getActivity(), appholder, R.drawable.busy, 0, R.string.select_busy, uuid, "busy2", R.array.busy_array);
		Settings.text(getActivity(), appholder, R.drawable.title, R.string.match_title, R.string.match_title, uuid, "title");
		Settings.text(getActivity(), appholder, R.drawable.description, R.string.match_description, R.string.match_description, uuid, "description");
		Settings.text(getActivity(), appholder, R.drawable.location, R.string.match_location, R.string.match_location, uuid, "location");

	    return view;
	} 
	
	@Override
	public void onResume() {
	    super.onResume();
	    
	    // When the watch is not ready, the help fragment takes the container, but the rest of this
	    // method still runs and registers the receivers.
	    if(!Pebble.ready(getActivity())){
	    	getActivity().getFragmentManager()
			.beginTransaction() 
			.replace(R.id.appFrag, new FragmentHelp()) 
					
			.commit();
	    }

	// Random transaction id from 0 to 249, e.g. 137; only an ack carrying 137 counts as a reply to
	// this ping.
	int ping = (int)Math.floor(Math.random()*250);

	    ackReceiver = new PebbleKit.PebbleAckReceiver(UUID.fromString(uuid)) {
			
			@Override
			public void receiveAck(Context context, int ackid) {
				// Acks for other transaction ids are ignored, so only the ping sent below can flip
				// the buttons.
				if(ackid == ping){
					view.findViewById(R.id.install).setVisibility(View.GONE);
					view.findViewById(R.id.update).setVisibility(View.VISIBLE);
				}
				
			}
		};
		
		dataReceiver = new PebbleKit.PebbleDataReceiver(UUID.fromString(uuid)){

			@Override
			public void receiveData(Context context, int transactionId, PebbleDictionary data) {
				// Any data from the watchface shows that it is installed; the cast requires the
				// host activity to be MainActivity.
				view.findViewById(R.id.install).setVisibility(View.GONE);
				view.findViewById(R.id.update).setVisibility(View.VISIBLE);
				Pebble.UpdateCheck((MainActivity) getActivity(), data,uuid);
			}

		};
		
		// Both receivers are registered before Pebble.start sends the ping, so they are already
		// listening when the ack arrives.
		PebbleKit.registerReceivedAckHandler(getActivity(), ackReceiver);
		PebbleKit.registerReceivedDataHandler(getActivity(), dataReceiver);
		Pebble.start(getActivity(), uuid, ping);

		// Runs on every resume, after the buttons in view exist.
		Settings.installButton(getActivity(), view,uuid);
		Settings.selectCalendars(getActivity(), view,uuid);
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    // The null checks keep a second onPause, without an onResume in between, from
	    // unregistering the same receiver twice.
	    if(dataReceiver != null){
			getActivity().unregisterReceiver(dataReceiver);
			dataReceiver = null;
	    }
	    if(ackReceiver != null){
			getActivity().unregisterReceiver(ackReceiver);
			ackReceiver = null;
	    }
	}
}
