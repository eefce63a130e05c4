package net.belvinor.mmdagent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

/**
 * Drives the dialogs and pop-ups that NativeUtils shows, through Robolectric's shadows, and checks
 * what each one sends to the engine: the file browser, the item list, the error report mail, the
 * progress dialog, the tweak pop-up with its slider and radio choices, and the text input.
 * latestAlertDialog and latestPopupWindow fetch the most recent dialog or pop-up, so each step
 * reads the one the previous call opened.
 */
public class DialogTest extends AppTest {

	static ShadowAlertDialog latestAlertDialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}


	static PopupWindow latestPopupWindow() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}


	@Test
	public void fileDialogWalksFoldersAndSendsTheChosenFile() throws Exception {
		MainActivity activity = launch();
		File dir = new File(activity.getFilesDir(), "models");
		new File(dir, "sub").mkdirs();
		for(String name : new String[] { "b.mdf", "a.mdf", "c.txt", "sub/d.mdf" })
			new File(dir, name).createNewFile();

		activity.mNativeUtils.choiceFile("m", dir.getPath(), ".mdf");
		assertEquals(dir.getPath(), latestAlertDialog().getTitle());
		// Folders come before files, and each group is in name order. c.txt fails the extension
		// filter, and d.mdf sits inside sub, so it shows only once that folder is opened.
		assertArrayEquals(new String[] { "..", "sub/", "a.mdf", "b.mdf" }, latestAlertDialog().getItems());
		// Index 1 is sub/, which opens that folder; inside it index 1 is d.mdf, which ends the
		// walk with its path.
		latestAlertDialog().clickOnItem(1);
		assertArrayEquals(new String[] { "..", "d.mdf" }, latestAlertDialog().getItems());
		latestAlertDialog().clickOnItem(1);

		assertEquals(Arrays.asList("FILE_EVENT_SELECT m|" + dir.getPath() + "/sub/d.mdf"), activity.mEngine.mMessages);
		// Picking an item also closes the dialog.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}


	@Test
	public void missingFolderShowsAnEmptyListAndCancelSendsNothing() throws Exception {
		MainActivity activity = launch();
		activity.mNativeUtils.choiceFile("m", "/no/such/folder", "");

		// A folder that cannot be listed gives no entries, not even the parent.
		assertEquals(0, latestAlertDialog().getItems().length);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the looper lets anything the click posted run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(activity.mEngine.mMessages.isEmpty());
	}


	@Test
	public void choiceItemSendsTheChosenIndex() throws Exception {
		MainActivity activity = launch();
		// The items come from splitting the string at semicolons; a click sends the clicked index,
		// here 2, after the alias.
		activity.mNativeUtils.choiceItem("a", "Title", "x;y;z", 1);

		assertEquals("Title", latestAlertDialog().getTitle());
		assertArrayEquals(new String[] { "x", "y", "z" }, latestAlertDialog().getItems());
		latestAlertDialog().clickOnItem(2);
		assertEquals(Arrays.asList("ITEM_EVENT_SELECT a|2"), activity.mEngine.mMessages);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}


	@Test
	public void errorReportSendsAMailOnlyOnSend() throws Exception {
		MainActivity activity = launch();
		activity.mNativeUtils.sendErrorReport("crash at line 3");
		// Cancel starts nothing; only the positive button starts the mail.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());

		activity.mNativeUtils.sendErrorReport("crash at line 3");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:developer@mail.example", mail.getDataString());
		// The log text ends the mail body, after an ErrorLog heading.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("ErrorLog:\ncrash at line 3"));
	}


	@Test
	public void progressDialogShowsTheMessageUntilDeleted() throws Exception {
		MainActivity activity = launch();
		activity.mNativeUtils.startProgressDialog("loading");
		Dialog dialog = ShadowDialog.getLatestDialog();

		assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
		assertEquals("loading", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		activity.mNativeUtils.deleteProgressDialog();
		assertFalse(dialog.isShowing());
	}


	@Test
	public void tweakPopupSendsItsEventsAndIsDeleted() throws Exception {
		MainActivity activity = launch();
		List<String> messages = activity.mEngine.mMessages;
		// Entries are split at semicolons and fields at commas; the entry of type 9 is not built,
		// which leaves two children.
		activity.mNativeUtils.popupWindow("tweak",
				"0,Speed,TWEAK,speed,0.5,2.0,1.0,10;9,Skip,X,y;1,Mode,TWEAK,mode,b,Fast,a,Slow,b", 0, 0, 400, 300);
		PopupWindow popup = latestPopupWindow();
		ViewGroup linear = (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);

		assertTrue(popup.isShowing());
		assertEquals(2, linear.getChildCount());
		NativeUtils.TweakSeekBarLayout seek = (NativeUtils.TweakSeekBarLayout) linear.getChildAt(0);
		// These values match steps of 0.1: 0.5 to 2.0 is 15 steps, 1.0 is step 5, and step 10
		// reads 0.5 + 10 × 0.1 = 1.5.
		assertEquals(15, seek.seekBar.getMax());
		assertEquals(5, seek.seekBar.getProgress());
		seek.seekBar.setProgress(10);
		assertEquals("1.5", seek.valueView.getText().toString());
		RadioGroup radio = (RadioGroup) ((LinearLayout) ((LinearLayout) linear.getChildAt(1)).getChildAt(1)).getChildAt(0);
		// The initial value b is the second choice and the checked id is 2; clicking the first
		// button sends its value, a.
		assertEquals(2, radio.getCheckedRadioButtonId());
		radio.getChildAt(0).performClick();
		// Each change sends TWEAK with key|value as its parameter.
		assertEquals(Arrays.asList("TWEAK speed|1.5", "TWEAK mode|a"), messages);

		activity.mNativeUtils.popupWindow("other", "0,Size,TWEAK,,1,5,3,1", 0, 0, 400, 300);
		PopupWindow other = latestPopupWindow();
		// Deleting by name closes only that pop-up; with no name, every pop-up closes.
		activity.mNativeUtils.deletePopupWindow("tweak");
		assertFalse(popup.isShowing());
		assertTrue(other.isShowing());
		activity.mNativeUtils.deletePopupWindow();
		assertFalse(other.isShowing());
	}


	@Test
	public void inputTextSendsTheTextOnEnter() throws Exception {
		MainActivity activity = launch();
		activity.mNativeUtils.inputText("name", "abc", 5, 1);
		EditText edit = (EditText) latestPopupWindow().getContentView();

		assertEquals("abc", edit.getText().toString());
		edit.setText("abcdefgh");
		// The field holds at most 5 characters, so longer text is cut.
		assertEquals("abcde", edit.getText().toString());
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Enter sends ROCKET_ATTRIBUTE with the name, value, the text and the last argument joined
		// by bars.
		assertEquals(Arrays.asList("ROCKET_ATTRIBUTE name|value|abcde|1"), activity.mEngine.mMessages);

		// The keyboard takes the lower part of the display, every pop-up is deleted, then the
		// keyboard closes.
		View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
		int height = root.getRootView().getHeight();
		display.setHeight(height - 200);
		root.getViewTreeObserver().dispatchOnGlobalLayout();
		activity.mNativeUtils.deletePopupWindow();
		display.setHeight(height);
		root.getViewTreeObserver().dispatchOnGlobalLayout();
		assertFalse(latestPopupWindow().isShowing());
	}
}
