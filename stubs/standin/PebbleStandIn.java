/*
 * Stand-in for the Pebble phone app (package com.getpebble.android) and the watch behind it,
 * which can't be had here. It is not the real app: it makes the package count as installed, gives
 * PebbleKit's state provider one row, and plays a watch that keeps every app message it gets,
 * acks (or, when told to, nacks) it, records the phone's acks and can send the phone a request.
 * Own code written from what PebbleKit 4.0.1 and this app call.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.robolectric.Robolectric;

/**
 * install resets the static state flags, registers the package, its launcher activity and the
 * State provider, then hooks two receivers to one watch object. Incoming app messages are decoded
 * into received and answered at once, and the phone's acks are collected in acksFromPhone. request
 * sends the other way. Tests read or change the public fields between calls.
 */
public class PebbleStandIn {
	public static final String PACKAGE = "com.getpebble.android";

	/** One app message as the watch got it. */
	public static class Message {
		public final UUID uuid;
		public final int transactionId;
		public final PebbleDictionary data;

		Message(UUID uuid, int transactionId, PebbleDictionary data) {
			this.uuid = uuid;
			this.transactionId = transactionId;
			this.data = data;
		}
	}

	/** What the state provider reports; PebbleKit reads it on every call. */
	public static boolean connected = true, appMessages = true;
	public static int firmwareMajor = 2;

	/** When set, the watch answers every message with a nack instead of an ack. */
	public boolean nack;
	public final List<Message> received = new ArrayList<Message>();
	public final List<Integer> acksFromPhone = new ArrayList<Integer>();
	private final Context ctx;

	private PebbleStandIn(Context ctx) {
		this.ctx = ctx;
	}

	/** Installs the phone app, its state provider and the watch in the given (application) context. */
	public static PebbleStandIn install(Context ctx) {
		connected = true;
		appMessages = true;
		firmwareMajor = 2;
		PackageInfo app = new PackageInfo();
		app.packageName = PACKAGE;
		app.versionName = "4.0.1";
		shadowOf(ctx.getPackageManager()).installPackage(app);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = PACKAGE;
		launcher.activityInfo.name = PACKAGE + ".ui.MainActivity";
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE), launcher);
		Robolectric.setupContentProvider(State.class, PACKAGE + ".provider");

		final PebbleStandIn watch = new PebbleStandIn(ctx);
		ctx.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				watch.receive(intent);
			}
		}, new IntentFilter("com.getpebble.action.app.SEND"));
		ctx.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				watch.acksFromPhone.add(intent.getIntExtra("transaction_id", -1));
			}
		}, new IntentFilter("com.getpebble.action.app.ACK"));
		return watch;
	}

	private void receive(Intent intent) {
		int transactionId = intent.getIntExtra("transaction_id", -1);
		try {
			received.add(new Message((UUID) intent.getSerializableExtra("uuid"), transactionId,
					PebbleDictionary.fromJson(intent.getStringExtra("msg_data"))));
		} catch (JSONException e) {
			throw new IllegalStateException("the watch got a message it can't read", e);
		}
		// Every message gets its answer at once, chosen only by the nack flag, while a real watch
		// answers after the transfer and can nack on its own.
		Intent answer = new Intent(nack ? "com.getpebble.action.app.RECEIVE_NACK" : "com.getpebble.action.app.RECEIVE_ACK");
		answer.putExtra("transaction_id", transactionId);
		ctx.sendBroadcast(answer);
	}

	/** The watch program asks the phone for data, as the watch does over Bluetooth. */
	public void request(UUID uuid, int transactionId, PebbleDictionary data) {
		Intent intent = new Intent("com.getpebble.action.app.RECEIVE");
		intent.putExtra("uuid", uuid);
		intent.putExtra("transaction_id", transactionId);
		intent.putExtra("msg_data", data.toJsonString());
		ctx.sendBroadcast(intent);
	}

	/** PebbleKit's state provider: columns connected, app messages, data logging, firmware major/minor/point, tag. */
	public static class State extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor state = new MatrixCursor(new String[] { "connected", "app_messages", "data_logging", "major", "minor", "point", "tag" });
			// Data logging is always reported as supported, firmware minor and point are always 0,
			// and the tag is empty, whatever the query asks for; the real app's provider reports
			// the connected watch's own values.
			state.addRow(new Object[] { connected ? 1 : 0, appMessages ? 1 : 0, 1, firmwareMajor, 0, 0, "" });
			return state;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
