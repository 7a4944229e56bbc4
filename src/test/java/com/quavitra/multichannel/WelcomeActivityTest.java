/*
 * Drives WelcomeActivity under Robolectric against the HTTPS server that SiteStandIn runs on
 * 127.0.0.1. Each test launches the app through its launcher intent, acts on the forms, and then
 * idles the main looper until the progress dialog closes. After that it checks the alert text, the
 * saved token and the next started activity. The server answers logins from its static accounts
 * map and records registrations in it. That shared map is how the tests set up known accounts and
 * read back the parameters that were sent.
 */
package com.quavitra.multichannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLooper;

import site.SiteStandIn;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * The app's token is appended to this prefix to make the data URI that MainActivity opens.
     */
    private static final String GATEWAY = "https://m.dating.example/f/logingateway/redirect/?jwt=";

    /** Once, from inside a test: only there has Robolectric put its TLS provider in place. */
    @Before
    public void startSite() throws Exception {
        // Runs before every test, but start returns at once when its server field is already set,
        // so later calls reuse the running server.
        SiteStandIn.start();
    }

    /** Starts the app as the launcher does, through the manifest. */
    private static WelcomeActivity launch() {
        Context app = ApplicationController.getInstance();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Fails early if the manifest's launcher entry no longer resolves to WelcomeActivity,
        // before the activity is built and set up.
        assertEquals(WelcomeActivity.class.getName(), app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        return Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
    }

    private static boolean waitingForTheSite() {
        // ProgressDialog is the only dialog type treated as waiting; an alert shown over it ends
        // the wait.
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest instanceof ProgressDialog && latest.isShowing();
    }

    /** Idles the main looper until the site's answer has dismissed the progress dialog. */
    private static void awaitAnswer() throws InterruptedException {
        // Polls at most 300 times, 50 ms apart, so the test waits up to about 15 seconds. Each
        // pass idles the main looper so that Volley's delivered response can run and dismiss the
        // dialog.
        for (int i = 0; i < 300 && waitingForTheSite(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(waitingForTheSite());
    }

    private static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so it is excluded here; otherwise a progress dialog
        // would count as an error alert.
        return alert == null || alert instanceof ProgressDialog ? null : shadowOf(alert).getMessage().toString();
    }

    private static Intent assertOpenedTheGatewayWithTheSavedToken(WelcomeActivity activity) {
        String jwt = ApplicationController.getInstance().jwt();
        // An empty string is what jwt() returns when nothing is saved, so this checks that a token
        // was actually stored.
        assertFalse(jwt.isEmpty());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The URI must be the gateway prefix plus the exact saved token, which ties the saved
        // token to the page that MainActivity opens.
        assertEquals(GATEWAY + jwt, next.getDataString());
        return next;
    }

    private static void type(WelcomeActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void check(WelcomeActivity activity, int id) {
        ((RadioButton) activity.findViewById(id)).setChecked(true);
    }

    @Test
    public void startShowsFormsWithRegisterLockedUntilDisclaimerChecked() {
        WelcomeActivity activity = launch();
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals("J'accepte de recevoir les offres de Rencontres Locales",
                ((TextView) activity.findViewById(R.id.optin)).getText().toString());
        View register = activity.findViewById(R.id.register);
        assertFalse(register.isEnabled());
        // A disabled register button is dimmed to alpha 0.7 and goes back to 1.0 once the
        // disclaimer box is checked.
        assertEquals(0.7f, register.getAlpha(), 0);
        activity.findViewById(R.id.checkBox).performClick();
        assertTrue(register.isEnabled());
        assertEquals(1.0f, register.getAlpha(), 0);
        activity.findViewById(R.id.checkBox).performClick();
        assertFalse(register.isEnabled());
    }

    @Test
    public void storedTokenOpensTheSignedInSiteOnTheGateway() {
        // Saving a token before launch makes WelcomeActivity skip the forms and start MainActivity
        // straight away.
        ApplicationController.getInstance().saveJwt("stored.token");
        Intent next = assertOpenedTheGatewayWithTheSavedToken(launch());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // MainActivity passes its WebView to setContentView, so it is the first child of the
        // content frame.
        WebView web = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(GATEWAY + "stored.token", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void loginSavesTheTokenAndOpensTheGatewayOnlyForKnownAccounts() throws Exception {
        SiteStandIn.accounts.put("alice", Collections.singletonMap("password", "secret"));
        WelcomeActivity activity = launch();

        // success: false only logs.
        activity.findViewById(R.id.login).performClick();
        // With both fields empty the server replies 200 with success false, so nothing is shown,
        // saved or started.
        awaitAnswer();
        assertNull(alertMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        type(activity, R.id.username2, "alice");
        type(activity, R.id.password, "wrong");
        activity.findViewById(R.id.login).performClick();
        // A wrong password makes the server answer 401, and the app turns that into the
        // "Identifiants incorrects" alert.
        awaitAnswer();
        assertEquals("Identifiants incorrects", alertMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The failed login must leave no token behind.
        assertEquals("", ApplicationController.getInstance().jwt());

        type(activity, R.id.password, "secret");
        ((EditText) activity.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The Done action on the password field has to submit the login just as the button does.
        awaitAnswer();
        assertOpenedTheGatewayWithTheSavedToken(activity);
    }

    @Test
    public void registeringACoupleSendsBothPickersAndOpensTheLocation() throws Exception {
        WelcomeActivity activity = launch();
        type(activity, R.id.username, "Camille et Marc");
        type(activity, R.id.email, "camille@example.org");
        check(activity, R.id.couple);
        // Radio ids 990 and 991 are added in code by the couple layout, so they are checked by
        // number instead of by resource id.
        check(activity, 990);
        check(activity, 991);
        ((Spinner) activity.findViewById(activity.femaleAgeId)).setSelection(2);
        ((Spinner) activity.findViewById(activity.maleAgeId)).setSelection(7);
        activity.findViewById(R.id.checkBox).performClick();
        activity.findViewById(R.id.register).performClick();
        // On success the server stores the decoded query parameters under the display name; the
        // lookup below reads them back.
        awaitAnswer();

        Map<String, String> sent = SiteStandIn.accounts.get("Camille et Marc");
        // Choosing couple sends gender 3. For that value the server also requires
        // params[bornDateRelationship].
        assertEquals("3", sent.get("params[gender-select]"));
        assertEquals("991", sent.get("c-113-main"));
        assertEquals("990", sent.get("c-113-relationship"));
        // The two spinner positions, 2 and 7, must come out as birth dates 25 and 20 years before
        // today.
        assertEquals(LocalDate.now().minusYears(25).toString(), sent.get("params[bornDate]"));
        assertEquals(LocalDate.now().minusYears(20).toString(), sent.get("params[bornDateRelationship]"));
        assertOpenedTheGatewayWithTheSavedToken(activity);
    }

    @Test
    public void registerErrorsShowOneAlertLinePerFieldAndOpenNothing() throws Exception {
        WelcomeActivity activity = launch();
        type(activity, R.id.email, "camille.example.org");
        check(activity, R.id.woman);
        activity.findViewById(R.id.checkBox).performClick();
        activity.findViewById(R.id.register).performClick();
        awaitAnswer();
        // Both field errors arrive together and each ends with a newline; the woman radio and the
        // default birth date cause no other error.
        assertEquals("Le pseudo est obligatoire.\nL'adresse email n'est pas valide.\n", alertMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", ApplicationController.getInstance().jwt());
    }

    @Test
    public void genderChoiceRebuildsOrientationAndAgePickers() {
        WelcomeActivity activity = launch();
        LinearLayout line = activity.findViewById(R.id.gender_layout);
        check(activity, R.id.couple);
        View female = activity.findViewById(activity.femaleOrientation), male = activity.findViewById(activity.maleOrientation);
        // In couple mode the female block comes before the male block in the gender row.
        assertTrue(line.indexOfChild(female) < line.indexOfChild(male));
        assertNotNull(female.findViewById(activity.femaleAgeId));
        assertNotNull(female.findViewById(990));
        assertNotNull(male.findViewById(activity.maleAgeId));
        // Each block holds its own age spinner and orientation radios, for example 990 in the
        // female block and 993 in the male block.
        assertNotNull(male.findViewById(993));

        check(activity, R.id.man);
        // Switching to a single gender removes the other block's views instead of only hiding
        // them.
        assertNull(activity.findViewById(activity.femaleOrientation));
        assertNotNull(activity.findViewById(activity.maleOrientation).findViewById(activity.maleAgeId));
        check(activity, R.id.woman);
        assertNull(activity.findViewById(activity.maleOrientation));
        assertNotNull(activity.findViewById(activity.femaleOrientation).findViewById(activity.femaleAgeId));
    }

    @Test
    public void termsLinkOpensTheTermsPageWithoutItsStyles() throws Exception {
        WelcomeActivity activity = launch();
        TextView disclaimer = activity.findViewById(R.id.check_disclaimer);
        ((Spanned) disclaimer.getText()).getSpans(0, disclaimer.length(), URLSpan.class)[0].onClick(disclaimer);
        Intent link = shadowOf(activity).getNextStartedActivity();
        // The custom-scheme URI must resolve through the manifest to TextViewActivity.
        assertEquals("com.quavitra://com.rencontreslocales/textview.activity", link.getDataString());
        assertEquals(TextViewActivity.class.getName(),
                activity.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        TextViewActivity terms = Robolectric.buildActivity(TextViewActivity.class, link).setup().get();
        // The terms page is fetched over the network behind a progress dialog, so the same wait
        // applies here.
        awaitAnswer();
        String text = ((TextView) terms.findViewById(R.id.tcView)).getText().toString();
        assertTrue(text.contains("Conditions générales d'utilisation"));
        // The server's page has a style block containing "color", so this checks that the style
        // text is not displayed along with the terms.
        assertFalse(text.contains("color"));
    }

    @Test
    public void doneOnTheNameFieldAndATouchOutsideTheFieldHideTheKeyboard() {
        WelcomeActivity activity = launch();
        EditText name = activity.findViewById(R.id.username);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        ShadowInputMethodManager shadowKeyboard = shadowOf(keyboard);
        keyboard.showSoftInput(name, 0);
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Done on the name field must hide the soft keyboard that was just shown.
        assertFalse(shadowKeyboard.isSoftInputVisible());

        // Sets the name field as the focused view so that the touch checks below run against a
        // focused field.
        shadowOf(activity).setCurrentFocus(name);
        keyboard.showSoftInput(name, 0);
        activity.dispatchTouchEvent(touchOn(name, MotionEvent.ACTION_MOVE));
        // A move event on the field itself leaves the keyboard up.
        assertTrue(shadowKeyboard.isSoftInputVisible());
        activity.dispatchTouchEvent(touchOn(activity.findViewById(R.id.optin), MotionEvent.ACTION_UP));
        // Lifting a touch on another view hides it.
        assertFalse(shadowKeyboard.isSoftInputVisible());
    }

    /** A touch on the middle of the view, in screen coordinates. */
    private static MotionEvent touchOn(View view, int action) {
        int[] origin = new int[2];
        view.getLocationOnScreen(origin);
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the meta state is 0; the coordinates are the
        // view's screen origin plus half its width and height.
        return MotionEvent.obtain(now, now, action, origin[0] + view.getWidth() / 2f, origin[1] + view.getHeight() / 2f, 0);
    }
}
