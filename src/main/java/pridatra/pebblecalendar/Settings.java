/*
 * Builds the rows of a settings screen by inflating one small layout per row into a parent
 * ViewGroup, with one helper per row kind. Every preference lives in the SharedPreferences file
 * named by the uuid argument. Spinner and text rows write the user's choice back to that file,
 * commit it, then call Queue.settings followed by Queue.send. Calendar rows read the
 * comma-separated "Cals" string and open CalendarsListActivity with request code 2, so the calling
 * Activity receives the result. selectCalendars only works after calendars has added its row to
 * the same view.
 */
package pridatra.pebblecalendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

// Code to generate the rows of the Pebble Settings screen
public class Settings {
	
	public static int agenda_event_rows[] = {5,10,15,25,30,40,50};	
	/**
	 * Refreshes the count on the row that calendars tagged with R.id.selectCalendars. The count is
	 * the number of pieces from splitting "Cals" on commas, minus one: ",a,b" splits into three
	 * pieces and shows 2, while an empty or missing value splits into one empty piece and shows 0.
	 */
	public static void selectCalendars(Activity ctx, View view, final String uuid) {
        SharedPreferences prefs = ctx.getSharedPreferences(uuid, Context.MODE_PRIVATE);
    	String key = "Cals";
        String cals[] = prefs.getString(key, "").split(",");
        TextView text = (TextView) view.findViewById(R.id.selectCalendars).findViewById(R.id.text_label);
        text.setText(String.format(ctx.getString(R.string.calendars_selected),cals.length-1));
        // One piece means no separator was stored (for example the empty default), so the chooser
        // opens on its own.
        if (cals.length==1) {
            Intent intent = new Intent(ctx, CalendarsListActivity.class);
           	intent.putExtra("UUID", uuid);
           	ctx.startActivityForResult(intent,2);
        }
	}
	public static void calendars(final Activity ctx, ViewGroup listview, final String uuid) {
        View row = Settings.inflate_row(ctx,listview,R.layout.row_text);
		// The fixed id lets selectCalendars find this row later and update its label without
		// rebuilding the list.
		row.setId(R.id.selectCalendars);
        SharedPreferences prefs = ctx.getSharedPreferences(uuid, Context.MODE_PRIVATE);
    	String key = "Cals";
        String cals[] = prefs.getString(key, "").split(",");
        ImageView icon = (ImageView) row.findViewById(R.id.text_icon);
        icon.setImageResource(R.drawable.calendar);
        TextView text = (TextView) row.findViewById(R.id.text_label);
        text.setText(String.format(ctx.getString(R.string.calendars_selected),cals.length-1));
        // The chooser is started for a result with request code 2, so the calling Activity's
        // result handling sees that code.
        row.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        Intent intent = new Intent(ctx, CalendarsListActivity.class);
		       	intent.putExtra("UUID", uuid);
		       	ctx.startActivityForResult(intent,2);
			}
        });
	}
	/**
	 * Inflates without attaching, then adds the root to the list explicitly. It returns the inner
	 * view with id R.id.row, not the inflated root, so callers' lookups and click listeners apply
	 * to that inner view. A layout without an R.id.row view gives null.
	 */
	private static View inflate_row(Context ctx,ViewGroup listview,int layout) {
	    LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View row = inflater.inflate(layout, listview, false);
		listview.addView(row);
	    return row.findViewById(R.id.row);
	}
	/**
	 * Shows the install panel and hides the update panel. Each of the three labels is a format
	 * string filled with Pebble.appOrWatchString and rendered as HTML.
	 */
	public static void installButton(final Context ctx, View view, final String uuid) {
		view.findViewById(R.id.install).setVisibility(View.VISIBLE);
		view.findViewById(R.id.update).setVisibility(View.GONE);
		String s = String.format(ctx.getString(R.string.installAppVia),Pebble.appOrWatchString(ctx,uuid));
		((TextView) view.findViewById(R.id.installAppVia)).setText(Html.fromHtml(s));
		s = String.format(ctx.getString(R.string.appInstalled),Pebble.appOrWatchString(ctx,uuid));
		((TextView) view.findViewById(R.id.appInstalled)).setText(Html.fromHtml(s));
		s = String.format(ctx.getString(R.string.appReinstall),Pebble.appOrWatchString(ctx,uuid));
		((TextView) view.findViewById(R.id.appReinstall)).setText(Html.fromHtml(s));

		Button openStore = (Button) view.findViewById(R.id.openStore);
        openStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Pebble.appStore(ctx, uuid);
            }
        });
		Button installCalendar = (Button) view.findViewById(R.id.appInstall);
		installCalendar.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Install and reinstall both sideload the same uuid. The store button instead
				// opens the store page.
				Pebble.sideload(ctx, uuid);
			}
        });
		Button reinstallCalendar = (Button) view.findViewById(R.id.appReinstall);
		reinstallCalendar.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Pebble.sideload(ctx, uuid);
			}
        });
	}
	/**
	 * Same as the full overload with the row enabled.
	 */
	public static void spinner(final Context ctx, ViewGroup listview,
			int image, int string, int title, final String uuid, final String pref, int values) {
		spinner(ctx, listview, image, string, title, uuid, pref, values, true);
	}
	/**
	 * A resource id of zero or less hides the label or icon. The stored value is the selected
	 * position in the values array, so reordering that array changes what saved settings mean. A
	 * disabled row is dimmed to 0.4 alpha, ignores taps on the spinner, shows item 0 whatever is
	 * stored, and asks for an upgrade when the row is tapped.
	 */
	public static void spinner(final Context ctx, ViewGroup listview,
			int image, int string, int title, final String uuid, final String pref, int values, final boolean enabled) {
        final View row = Settings.inflate_row(ctx,listview,R.layout.row_spinner);
	    SharedPreferences prefs = ctx.getSharedPreferences(uuid, Context.MODE_PRIVATE);
		if (string>0) {
			((TextView) row.findViewById(R.id.spinner_label)).setText(string);
			row.findViewById(R.id.spinner_label).setAlpha(enabled?1:0.4f);
		} else {
	    	row.findViewById(R.id.spinner_label).setVisibility(View.GONE);			
		}
		if (image>0) {
			((ImageView) row.findViewById(R.id.spinner_icon)).setImageResource(image);
		} else {
	    	row.findViewById(R.id.spinner_icon).setVisibility(View.GONE);
		}
        // Forwards a tap anywhere on the row to the spinner, so the whole row opens the dropdown.
        row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!enabled) {
					Pebble.askUpgrade(ctx);
				} else {
			        Spinner spin = (Spinner) row.findViewById(R.id.spinner_spiner);
			        spin.performClick();					
				}
			}
        });
        Spinner spin = (Spinner) row.findViewById(R.id.spinner_spiner);
    	spin.setClickable(enabled);
    	spin.setAlpha(enabled?1:0.4f);
		if (title>0) spin.setPromptId(title);
	    // The closed spinner uses row_spinner_layout for its text, while the open list uses the
	    // platform dropdown item.
	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(ctx, values, R.layout.row_spinner_layout);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spin.setAdapter(adapter);
    	// The selection is set before the listener is attached, yet the listener still gets the
    	// initial position once the spinner is laid out. An enabled row therefore rewrites its
    	// stored value and queues a send when it is first shown.
    	spin.setSelection(enabled?prefs.getInt(pref, 0):0);
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
			    // Every selection saves the position and queues the settings for the watch. A
			    // disabled spinner's only selection is the item 0 it shows at its first layout,
			    // which must not overwrite the stored value.
			    if (!enabled) return;
			    SharedPreferences prefs = ctx.getSharedPreferences(uuid, Context.MODE_PRIVATE);
                SharedPreferences.Editor mEditor = prefs.edit();
        		mEditor.putInt(pref, pos);
                // commit writes synchronously, so the new position is already stored when
                // Queue.settings runs.
                mEditor.commit();
                Queue.settings(ctx, uuid);
                Queue.send(ctx);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}        	
        });
	}
	/**
	 * Adds the button row inside the buttonholder child of the given view, not directly into the
	 * view.
	 */
	public static void buttons(Context ctx, View view) {
		Settings.inflate_row(ctx,((ViewGroup) view.findViewById(R.id.buttonholder)),R.layout.row_buttons);
	}
	public static void heading(Context ctx, ViewGroup listview, int string) {
        final View row = Settings.inflate_row(ctx,listview,R.layout.row_heading);
	    TextView text = (TextView) row.findViewById(R.id.heading);
	    text.setText(ctx.getString(string));
	}
	/**
	 * Same as the resource-id overload but takes literal text.
	 */
	public static void heading(Context ctx, ViewGroup listview, String string) {
        final View row = Settings.inflate_row(ctx,listview,R.layout.row_heading);
	    TextView text = (TextView) row.findViewById(R.id.heading);
	    text.setText(string);
	}
	/**
	 * Uses a different layout from heading, but that layout must also contain an R.id.heading
	 * view.
	 */
	public static void title(Context ctx, ViewGroup listview, int string) {
        final View row = Settings.inflate_row(ctx,listview,R.layout.row_title);
	    TextView text = (TextView) row.findViewById(R.id.heading);
	    text.setText(ctx.getString(string));
	}
	public static void title(Context ctx, ViewGroup listview, String string) {
        final View row = Settings.inflate_row(ctx,listview,R.layout.row_title);
	    TextView text = (TextView) row.findViewById(R.id.heading);
	    text.setText(string);
	}
	/**
	 * The text is rendered as HTML, and a tap anywhere on the row calls Pebble.openUpgrade.
	 */
	public static void askUpgrade(final Context ctx, ViewGroup listview, int string) {
        View row = Settings.inflate_row(ctx,listview,R.layout.row_clickable_html);
	    TextView text = (TextView) row.findViewById(R.id.html);
	    text.setText(Html.fromHtml(ctx.getString(string)));
        row.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Pebble.openUpgrade(ctx);
			}
        });
	}
	public static void html(Context ctx, ViewGroup listview, int string) {
        final View row = Settings.inflate_row(ctx,listview,R.layout.row_html);
	    TextView text = (TextView) row.findViewById(R.id.html);
	    text.setText(Html.fromHtml(ctx.getString(string)));
	}
	public static void subhead(Context ctx, ViewGroup listview, int string) {
        final View row = Settings.inflate_row(ctx,listview,R.layout.row_subhead);
	    TextView text = (TextView) row.findViewById(R.id.subhead);
	    text.setText(ctx.getString(string));
	}
	public static void subhead(Context ctx, ViewGroup listview, String string) {
        final View row = Settings.inflate_row(ctx,listview,R.layout.row_subhead);
	    TextView text = (TextView) row.findViewById(R.id.subhead);
	    text.setText(string);
	}
	/**
	 * Adds the error panel row, whose messages are set up by other code.
	 */
	public static void errors(Context ctx, ViewGroup listview) {
		Settings.inflate_row(ctx,listview,R.layout.errors);
	}
	/**
	 * The label is the prompt string followed directly by the stored value. With nothing stored,
	 * the default "" leaves the prompt alone.
	 */
	public static void text(final Context ctx, ViewGroup listview, int image, 
			final int string, final int title, final String uuid, final String pref) {
        final View row = Settings.inflate_row(ctx,listview,R.layout.row_text);
	    SharedPreferences prefs = ctx.getSharedPreferences(uuid, Context.MODE_PRIVATE);
	    String value = prefs.getString(pref, "");
	    
	    TextView text = (TextView) row.findViewById(R.id.text_label);
	    text.setText(ctx.getString(string)+value);
		if (image>0) {
			((ImageView) row.findViewById(R.id.text_icon)).setImageResource(image);
		} else {
	    	row.findViewById(R.id.text_icon).setVisibility(View.GONE);
		}
        row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Reads the value again on each tap, because an earlier dialog may have changed it
			    // since the row was built.
			    SharedPreferences prefs = ctx.getSharedPreferences(uuid, Context.MODE_PRIVATE);
			    String value = prefs.getString(pref, "");
				final EditText input = new EditText(ctx);
				input.setText(value);
				AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
				final AlertDialog alertd = alert.create();
				alert.setTitle(title);
				alert.setView(input);
				alert.setPositiveButton(ctx.getString(R.string.ok), 
						new DialogInterface.OnClickListener() {
					// Saves the text exactly as typed (an empty string included), updates the
					// label in place, then queues the settings for sending.
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString();
					    SharedPreferences prefs = ctx.getSharedPreferences(uuid, Context.MODE_PRIVATE);
		                SharedPreferences.Editor mEditor = prefs.edit();
                		mEditor.putString(pref, value);
		                mEditor.commit();
	                    TextView tv = (TextView) row.findViewById(R.id.text_label);
	                    tv.setText(ctx.getString(string)+value);
		                Queue.settings(ctx,uuid);
		                Queue.send(ctx);
						alertd.dismiss();
					}
				});
				alert.setNegativeButton(ctx.getString(R.string.cancel), 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						//Canceled:
						dialog.cancel();
						alertd.dismiss();
					}
				});
				alert.show();
			}
        });
	}

}
