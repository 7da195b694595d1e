/*
 * Checks the NFC scan flow of NfcNdefTagManager inside App: startScanning shows a popup and
 * enables foreground dispatch, and an NDEF intent delivered to the activity sends the tag to the
 * engine and ends the scan. Static shadows record tags read and scans cancelled, and setUp resets
 * them and fakes NFC hardware and an enabled adapter before the activity is built.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NfcScanTest {
    ActivityController<App> controller;
    NfcAdapter adapter;
    Tag tag;

    @Before
    public void setUp() {
        ShadowNfcNdefTagManager.reset();
        ShadowPushNotificationService.reset();
        // Must be set before the activity is built, otherwise getDefaultAdapter has no adapter to
        // return.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        controller = Robolectric.buildActivity(App.class).setup();
        shadowOf(controller.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        adapter = NfcAdapter.getDefaultAdapter(controller.get());
        shadowOf(adapter).setEnabled(true);
        // A mock tag with a three-byte id and no technologies, whose id is expected back as the
        // hex text 04A13C.
        tag = Tag.createMockTag(new byte[] {4, (byte) 0xA1, 0x3C}, new int[0], new Bundle[0], 0);
    }

    PopupWindow startScan(long handle) {
        NfcNdefTagManager.startScanning(handle);
        // The scan shows its popup through the main looper, so idling is needed before the static
        // popup is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return NfcNdefTagManager.popup;
    }

    Intent tagIntent(Parcelable... messages) {
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        // Without messages the extra is left out entirely, not set to an empty array.
        return messages.length == 0 ? intent : intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, messages);
    }

    @Test
    public void scanShowsPopupAndTagReachesEngine() {
        PopupWindow popup = startScan(9);
        assertTrue(popup.isShowing());
        assertSame(controller.get(), shadowOf(adapter).getEnabledActivity());

        controller.newIntent(tagIntent(new NdefMessage(NdefRecord.createTextRecord("en", "hello"),
                NdefRecord.createUri("https://example.org/a"))));

        // Each entry is the handle, the id in upper-case hex, then the record contents as text;
        // the text record gives just "hello", without its language code.
        assertEquals("[9 04A13C [hello, https://example.org/a]]", ShadowNfcNdefTagManager.tagsRead.toString());
        assertFalse(popup.isShowing());
        // A delivered tag also disables foreground dispatch on the same activity.
        assertSame(controller.get(), shadowOf(adapter).getDisabledActivity());
        assertTrue(ShadowNfcNdefTagManager.cancelled.isEmpty());
    }

    @Test
    public void dismissingPopupCancelsOnceAndLaterTagIsIgnored() {
        startScan(10).dismiss();
        assertEquals("[10]", ShadowNfcNdefTagManager.cancelled.toString());
        controller.newIntent(tagIntent());
        // Shutting down after a dismiss reports no second cancel.
        NfcNdefTagManager.shutDownActiveScanning();
        assertEquals("[10]", ShadowNfcNdefTagManager.cancelled.toString());
        assertTrue(ShadowNfcNdefTagManager.tagsRead.isEmpty());
        // The intent still reaches App and leaves it initialized, but it is not treated as a push
        // payload.
        assertTrue(Starter.isInitialized());
        assertTrue(ShadowPushNotificationService.payloads.isEmpty()); // a tag is for the NFC scan only
    }

    @Test
    public void tagWithoutMessagesGivesEmptyRecords() {
        startScan(11);
        controller.newIntent(tagIntent());
        // A tag with no NDEF messages still reaches the engine, with an empty record list.
        assertEquals("[11 04A13C []]", ShadowNfcNdefTagManager.tagsRead.toString());
    }
}
