package pridatra.pebblecalendar;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;

/**
 * Hosts a single fragment in R.id.appFrag, chosen from the action bar drop-down list.
 */
public class MainActivity extends Activity {
	
	Context ctx;
	/**
	 * Position in the action list: 0 is the app, 1 is the watchface, 2 is the agenda face, anything
	 * else is help. It is
	 * saved and restored across recreation.
	 */
	int showingfragment = 0;
	/**
	 * Set when the user answers No to the update dialog in Pebble.UpdateCheck. It is not saved in
	 * the bundle, so it resets when the activity is recreated.
	 */
	boolean dismissedUpdate = false;

	public void onSaveInstanceState(Bundle savedInstanceState) {
	    // Save which fragment is currently shown
	    savedInstanceState.putInt("showingfragment", showingfragment);

	    // Always call the superclass so it can save the view hierarchy state
	    super.onSaveInstanceState(savedInstanceState);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Restore state members from saved instance
		if(savedInstanceState != null && savedInstanceState.containsKey("showingfragment")){
			showingfragment = savedInstanceState.getInt("showingfragment");
		}
		

		
		setContentView(R.layout.activity_main);
		ctx = this;
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		}

	@Override
	public void onResume() {
		super.onResume();
		ActionBar actionBar = getActionBar();
		// List navigation is set up in every onResume, replacing the standard mode set in
		// onCreate.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setListNavigationCallbacks(
		        ArrayAdapter.createFromResource(
		                this,
		                 R.array.action_list, R.layout.actionbar_spinner),
		        new ActionBar.OnNavigationListener() {

		            @Override
		            public boolean onNavigationItemSelected(
		                    int position, long itemId) {
		        		FragmentManager fragmentManager = getFragmentManager();
		        		FragmentTransaction transaction = fragmentManager.beginTransaction();
		        		// Recorded before the transaction so onSaveInstanceState keeps the latest
		        		// choice.
		        		showingfragment = position;
		        		if(position == 0){
		        			// add or replace  app fragment
		        		 FragmentWatchApp newFragment = new FragmentWatchApp();
		        		 // Adds when the container is empty. If the same class is already shown,
		        		 // nothing is added and that fragment keeps its state. The commit then
		        		 // runs empty.
		        		 if (fragmentManager.findFragmentById(R.id.appFrag) == null) {
		        		        transaction.add(R.id.appFrag, newFragment);
		        		    } else if (!(fragmentManager.findFragmentById(R.id.appFrag).getClass() == newFragment.getClass())){
		        		    		// no need to seperately remove or add if replacing with the same class
		        		        transaction.replace(R.id.appFrag, newFragment);
		        		    }
		        		} else if(position == 1){
		        			// add or replace  face fragment
		        		 FragmentWatchface newFragment = new FragmentWatchface();
		        		 if (fragmentManager.findFragmentById(R.id.appFrag) == null) {
		        		        transaction.add(R.id.appFrag, newFragment);
		        		    } else if (!(fragmentManager.findFragmentById(R.id.appFrag).getClass() == newFragment.getClass())){
		        		    		// no need to seperately remove or add if replacing with the same class
		        		        transaction.replace(R.id.appFrag, newFragment);
		        		    }
		        		} else if(position == 2){
		        			// add or replace  agenda face fragment
		        		 FragmentAgendaface newFragment = new FragmentAgendaface();
		        		 if (fragmentManager.findFragmentById(R.id.appFrag) == null) {
		        		        transaction.add(R.id.appFrag, newFragment);
		        		    } else if (!(fragmentManager.findFragmentById(R.id.appFrag).getClass() == newFragment.getClass())){
		        		        transaction.replace(R.id.appFrag, newFragment);
		        		    }
		        		}else{ // add or replace  help fragment
		        			FragmentHelp newFragment = new FragmentHelp();
			        		 if (fragmentManager.findFragmentById(R.id.appFrag) == null) {
			        		        transaction.add(R.id.appFrag, newFragment);
			        		    } else if (!(fragmentManager.findFragmentById(R.id.appFrag).getClass() == newFragment.getClass())){
			        		    		// no need to seperately remove or add if replacing with the same class
			        		        transaction.replace(R.id.appFrag, newFragment);
			        		    }
		        		}
		        		
		        		transaction.commit();
		        		return true;
		            }
		});
		// Selecting the item fires the listener above, which is how the first fragment appears
		// after creation or rotation.
		actionBar.setSelectedNavigationItem(showingfragment);
	}
}
