package com.e1c.mobile;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One NFC scan at a time. The engine starts it; a popup asks the user to hold the tag near the device,
 * foreground dispatch brings the tag to App.onNewIntent, and the scan's NfcTagHandler reads the NDEF
 * messages and reports them to the engine. Closing the popup ends the scan.
 */
public final class NfcNdefTagManager {

    /**
     * State of the single scan. handle becomes 0 once the scan has been answered, either by a read
     * or by a cancel.
     */
    static long handle;
    static NfcTagHandler activeHandler;
    static PopupWindow popup;

    static native void NativeOnTagRead(long handle, String tagId, String[] records);

    static native void NativeOnScanCancelled(long handle);

    /** Engine entry: starts a scan that reads the next tag. */
    public static void startScanning(final long handle) {
        // The popup and foreground dispatch are set up on the UI thread.
        App.sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showScan(handle);
            }
        });
    }

    static void showScan(long handle) {
        App activity = App.sActivity;
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        // Without NFC, or with it turned off, the engine gets a cancel at once and no popup is
        // shown.
        if (adapter == null || !adapter.isEnabled()) {
            NativeOnScanCancelled(handle);
            return;
        }
        // A scan that is already running is cancelled under its own handle before the new handle
        // is stored.
        shutDownActiveScanning();

        NfcNdefTagManager.handle = handle;
        activeHandler = new ScanSession(handle);

        Intent intent = new Intent(activity, App.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // SINGLE_TOP delivers the tag to the running App through onNewIntent. FLAG_MUTABLE lets
        // the system add the tag extras to the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
        // With no filters and no tech lists, every tag is dispatched to this activity.
        adapter.enableForegroundDispatch(activity, pendingIntent, null, null);

        TextView text = new TextView(activity);
        text.setText(R.string.devices_nfc_hold_tag);
        text.setGravity(Gravity.CENTER);
        text.setPadding(48, 48, 48, 48);
        text.setBackgroundResource(R.drawable.devices_nfc_popup);
        // A focusable popup that is touchable outside closes on back or on an outside tap, and its
        // dismiss listener ends the scan.
        popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(new PopupDismissHandler());
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Ends the running scan: the popup closes, dispatch is turned off and, if the scan had not
     * finished, the engine hears that it was cancelled. Runs again from the popup's own dismissal,
     * when there is nothing left to do.
     */
    public static void shutDownActiveScanning() {
        // Fields are cleared before dismiss(), which calls this method again; the nested call
        // finds popup null and handle 0 and does nothing.
        long cancelled = handle;
        handle = 0;
        activeHandler = null;
        PopupWindow window = popup;
        popup = null;
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
        // Dispatch is turned off only when a popup had been shown, which is when it was turned on.
        if (window != null) {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(App.sActivity);
            if (adapter != null) {
                adapter.disableForegroundDispatch(App.sActivity);
            }
        }
        // 0 means no scan, or a scan already answered, so no cancel is sent.
        if (cancelled != 0) {
            NativeOnScanCancelled(cancelled);
        }
    }

    /**
     * Called by App.onNewIntent: a discovered tag goes to the running scan with its NDEF messages.
     * Returns whether the intent carried a tag, which is for the NFC scan only.
     */
    public static boolean handleIntent(Intent intent) {
        NfcTagHandler handler = activeHandler;
        Tag tag = intent == null ? null : intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (handler != null && tag != null) {
            Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            // A tag without NDEF messages gives an empty record list, and its id is still
            // reported.
            handler.handleTag(tag, messages != null ? messages : new Parcelable[0]);
        }
        // True even when no scan is running, so any tag intent counts as handled.
        return tag != null;
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Two uppercase hex digits per byte, read as unsigned: {0x04, 0xA1} gives "04A1".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Text of one NDEF record: a well-known text record without its language prefix, a URI as a
     * URI, anything else as its payload in UTF-8.
     */
    static String recordText(NdefRecord record) {
        byte[] payload = record.getPayload();
        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT) && payload.length > 0) {
            // Status byte: the low 6 bits give the language code length, and bit 7 marks UTF-16.
            // For 0x02 'e' 'n', the text starts at offset 3.
            int langLength = payload[0] & 0x3F;
            boolean utf16 = (payload[0] & 0x80) != 0;
            return new String(payload, 1 + langLength, payload.length - 1 - langLength,
                    utf16 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
        }
        // toUri is null for records that carry no URI; those fall through to plain UTF-8.
        if (record.toUri() != null) {
            return record.toUri().toString();
        }
        return new String(payload, StandardCharsets.UTF_8);
    }

    static final class ScanSession implements NfcTagHandler {
        final long handle;

        ScanSession(long handle) {
            this.handle = handle;
        }

        @Override
        public void handleTag(Tag tag, Parcelable[] parcelables) {
            // The scan is over once a tag arrives: the popup's dismissal then has nothing to cancel.
            NfcNdefTagManager.handle = 0;
            // Counted first so the array has the exact size. Records from all messages are
            // flattened in order.
            int count = 0;
            for (Parcelable p : parcelables) {
                count += ((NdefMessage) p).getRecords().length;
            }
            String[] records = new String[count];
            int i = 0;
            for (Parcelable p : parcelables) {
                for (NdefRecord record : ((NdefMessage) p).getRecords()) {
                    records[i++] = recordText(record);
                }
            }
            // Uses this session's own handle, since the static one was already set to 0.
            NativeOnTagRead(handle, toHex(tag.getId()), records);
            // With handle already 0, this closes the popup and turns off dispatch without sending
            // a cancel.
            shutDownActiveScanning();
        }
    }
}
