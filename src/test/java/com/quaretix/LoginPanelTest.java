/*
 * Covers MainActivity's native login panel, a ScrollView of username and password fields with its
 * own on-screen KeyboardView. The panel is shown, hidden and given error toasts through
 * jumpToNativeLoginView. The login button checks the fields and passes both values to the page as
 * a JavaScript call. Going to the background clears the fields only when a login page is loaded.
 * The helpers touch and press feed raw touch events and then idle the main looper, so posted work
 * runs before the asserts.
 */
package com.quaretix;

import static com.quaretix.AppTestSupport.lastLoadedUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ScrollView;

import com.quaretix.mobile.MainActivity;
import com.quaretix.mobile.R;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginPanelTest extends StartedAppTest {

    /**
     * Set from the started activity before every test, in findFields.
     */
    private EditText username;
    private EditText password;

    @Before
    public void findFields() {
        username = activity.findViewById(R.id.username);
        password = activity.findViewById(R.id.password);
    }

    @Test
    public void contentStacksPageWelcomeLoginAndWatermarkWithThePanelHidden() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view stacks four children in order: web page, welcome/progress view, login
        // panel (the grandparent of the username field), watermark.
        assertEquals(4, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof SystemWebView);
        assertTrue(content.getChildAt(1).findViewById(R.id.progressbar01) != null);
        assertSame(activity.findViewById(R.id.username).getParent().getParent(), content.getChildAt(2));
        assertEquals(R.id.waterMark_view, content.getChildAt(3).getId());
        // The panel starts out not visible; either INVISIBLE or GONE passes.
        assertTrue(content.getChildAt(2).getVisibility() != View.VISIBLE);
    }

    @Test
    public void jumpToNativeLoginViewShowsHidesAndReportsErrors() {
        ScrollView panel = (ScrollView) username.getParent().getParent();
        username.setText("old");
        MainActivity.jumpToNativeLoginView(activity, "show");
        assertEquals(View.VISIBLE, panel.getVisibility());
        // "show" also empties the username field.
        assertEquals("", username.getText().toString());

        // An unknown state changes nothing and shows no toast.
        MainActivity.jumpToNativeLoginView(activity, "other");
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());

        MainActivity.jumpToNativeLoginView(activity, "error");
        assertEquals("登录名或密码错误，请重试", ShadowToast.getTextOfLatestToast());

        MainActivity.jumpToNativeLoginView(activity, "hide");
        // "hide" makes the panel INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void touchingAFieldOpensThePanelKeyboardWhoseKeysEditIt() {
        MainActivity.jumpToNativeLoginView(activity, "show");
        KeyboardView keyboard = activity.findViewById(R.id.keyboard_view);
        assertEquals(View.GONE, keyboard.getVisibility());
        // The window's soft-input state is ALWAYS_HIDDEN, so the system keyboard stays down and
        // only the panel's keyboard is used.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);

        // Touching a field shows the panel keyboard and makes that field the target of its keys.
        touch(username);
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        press(keyboard, 'p');
        touch(password);
        press(keyboard, 'a');
        press(keyboard, '1');
        press(keyboard, 'b');
        // Trace: the password holds "a1b" with the cursor after 'a'; delete removes 'a', leaving
        // "1b", then 'c' goes in at position 0, giving "c1b".
        password.setSelection(1);
        press(keyboard, Keyboard.KEYCODE_DELETE);
        press(keyboard, 'c');
        assertEquals("c1b", password.getText().toString());
        // Keys pressed after switching to the password never reach the username field.
        assertEquals("p", username.getText().toString());
        // DONE hides the panel keyboard again.
        press(keyboard, Keyboard.KEYCODE_DONE);
        assertEquals(View.GONE, keyboard.getVisibility());
    }

    @Test
    public void loginButtonAsksForEmptyFieldsElseHandsBothToThePage() {
        View button = activity.findViewById(R.id.login_button);
        // Each empty-field combination gets its own toast, and nothing is sent to the page.
        button.performClick();
        assertEquals("用户名和密码为空，请输入", ShadowToast.getTextOfLatestToast());
        password.setText("pw");
        button.performClick();
        assertEquals("用户名为空，请输入", ShadowToast.getTextOfLatestToast());
        password.setText("");
        username.setText("user");
        button.performClick();
        assertEquals("密码为空，请输入", ShadowToast.getTextOfLatestToast());
        password.setText("p\"w");
        button.performClick();
        // The double quote in the password is backslash-escaped, so it stays inside the JS string
        // argument.
        assertEquals("javascript:showText(\"user\",\"p\\\"w\")", lastLoadedUrl(MainActivity.appViewstatic));
    }

    @Test
    public void goingToTheBackgroundOnALoginPageClearsBothFields() {
        username.setText("user");
        password.setText("pw");
        // Not on a login page, so pausing and stopping keeps the typed values.
        controller.pause().stop();
        assertEquals("pw", password.getText().toString());
        controller.restart().resume();

        // Once login.html is loaded, the same background transition empties both fields.
        MainActivity.appViewstatic.loadUrl("file:///android_asset/www/login.html");
        controller.pause().stop();
        assertEquals("", username.getText().toString());
        assertEquals("", password.getText().toString());
        controller.destroy();
    }

    /**
     * Only ACTION_DOWN is dispatched; the panel reacts to it without an up event.
     */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the key with the given code on the panel's keyboard, where it shows. */
    private static void press(KeyboardView keyboard, int code) {
        // Uses the first key whose primary code matches.
        for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                int[] onScreen = new int[2];
                keyboard.getLocationOnScreen(onScreen);
                int right = keyboard.getPaddingLeft() + key.x + key.width;
                // Fails if the key sticks out past the keyboard's padded width or past the
                // screen's right edge, where a real tap could not reach it.
                assertTrue("key " + code + " cut off", key.x >= 0 && right <= keyboard.getWidth() - keyboard.getPaddingRight()
                        && onScreen[0] + right <= keyboard.getResources().getDisplayMetrics().widthPixels);
                // Key coordinates are relative to the padded content area, so the padding is added
                // to hit the key's centre in view coordinates.
                float x = keyboard.getPaddingLeft() + key.x + key.width / 2f;
                float y = keyboard.getPaddingTop() + key.y + key.height / 2f;
                long now = SystemClock.uptimeMillis();
                keyboard.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                // A matching UP 10 ms later completes the tap.
                keyboard.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no key " + code);
    }
}
