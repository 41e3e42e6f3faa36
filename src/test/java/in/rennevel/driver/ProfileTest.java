/*
 * Tests the profile tab's editors: tapping a field opens an editor, which sends update_driver,
 * update_driver_password or a multipart upload and closes on an ok reply. tapOnProfile opens the
 * tab and waits for AppTest's preset edit_driver reply to fill it before tapping. pick answers the
 * chooser an editor opened with a copy of an app drawable. The native graphics mode makes bitmaps
 * decode and compress for real, so an upload carries real JPEG bytes. Refused edits and a district
 * chosen before a state are checked too.
 */
package in.rennevel.driver;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTest {
    /** A JPEG part as the server receives it: its headers, then the JPEG's first bytes. */
    static final String JPEG = "\r\nContent-Type: image/jpeg\r\n\r\n\u00ff\u00d8\u00ff";

    /** Opens the profile tab and taps the view with that id, once the profile has loaded. */
    MainActivity tapOnProfile(int id) throws Exception {
        MainActivity main = open(MainActivity.class, null);
        main.findViewById(R.id.tab_profile).performClick();
        // The name field fills only once the edit_driver reply is handled, so this wait marks the
        // profile as loaded.
        waitFor(() -> text(main, R.id.name).equals("Arun"));
        main.findViewById(id).performClick();
        return main;
    }

    /** Picks an image file for the tapped view through the system's chooser. */
    void pick(Activity activity, int id) throws Exception {
        // Camera permission is granted before the click, so the click leads on to the chooser.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(id).performClick();
        File file = new File(app.getCacheDir(), "picked.png");
        // The path is relative to the working directory, so the test must run from the module
        // directory; REPLACE_EXISTING lets repeated runs overwrite the copy.
        Files.copy(new File("src/main/res/drawable/logo_small.png").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The chooser is the next intent started for a result; receiveResult then returns
        // RESULT_OK with the file's Uri as data, as a picker would.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void editTextValuesSavesAChangedName() throws Exception {
        replies.put("update_driver", "{'status':'ok','msg':'Profile updated'}");
        tapOnProfile(R.id.name);
        // next consumes the EditTextValues intent that tapping the name started.
        EditTextValues edit = next(EditTextValues.class);
        EditText value = edit.findViewById(R.id.value);
        // The editor opens prefilled with the field's current value.
        assertEquals("Arun", value.getText().toString());
        value.setText("Anil");
        edit.findViewById(R.id.save).performClick();
        waitFor(edit::isFinishing);
        assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());
        // Only the edited field is sent, along with driverid.
        assertEquals("{driverid=7, name=Anil}", sent("update_driver").toString());
    }

    @Test
    public void editDropValuesListsTheChoicesAndSavesTheChosenId() throws Exception {
        // The second district's id "2" matches PROFILE's districtid, so it is preselected.
        replies.put("district", "{'status':'ok','result':[{'id':'1','name':'Trivandrum'},{'id':'2','name':'Ernakulam'}]}");
        replies.put("update_driver", "{'status':'ok','msg':'Profile updated'}");
        tapOnProfile(R.id.district);
        EditDropValues edit = next(EditDropValues.class);
        Spinner choices = edit.findViewById(R.id.choices);
        waitFor(() -> choices.getCount() == 2);
        assertEquals("Ernakulam", choices.getSelectedItem());
        // The district list is requested for PROFILE's stateid "1".
        assertEquals("1", sent("district").get("stateid"));
        // Choosing index 0 makes its id "1" the districtid sent.
        choices.setSelection(0);
        edit.findViewById(R.id.save).performClick();
        waitFor(edit::isFinishing);
        assertEquals("{districtid=1, driverid=7}", sent("update_driver").toString());
    }

    @Test
    public void editTextValuesPassSavesANewPassword() throws Exception {
        replies.put("update_driver_password", "{'status':'ok','msg':'Password updated'}");
        tapOnProfile(R.id.password);
        EditTextValuesPass edit = next(EditTextValuesPass.class);
        ((EditText) edit.findViewById(R.id.new_pass)).setText("n3w");
        ((EditText) edit.findViewById(R.id.c_new_pass)).setText("n3w");
        edit.findViewById(R.id.save).performClick();
        waitFor(edit::isFinishing);
        assertEquals("{driverid=7, password=n3w}", sent("update_driver_password").toString());
    }

    @Test
    public void editDocsUploadsAReplacedDocument() throws Exception {
        replies.put("update_driver_docs", "{'status':'ok','msg':'Documents updated'}");
        tapOnProfile(R.id.documents);
        EditDocsActivity edit = next(EditDocsActivity.class);
        pick(edit, R.id.img_rc);
        edit.findViewById(R.id.save).performClick();
        waitFor(edit::isFinishing);
        // The raw multipart body, kept as ISO-8859-1 so its bytes map one to one.
        String body = received.get("update_driver_docs");
        // The rc part is named rc.jpg and starts with JPEG bytes, so the picked PNG was
        // re-encoded; driverid goes as a plain field framed by CRLFs.
        assertTrue(body.contains("name=\"rc\"; filename=\"rc.jpg\"" + JPEG) && body.contains("name=\"driverid\"\r\n\r\n7\r\n"));
        // Only the replaced document is uploaded; ic and license are left out.
        assertFalse(body.contains("name=\"ic\"") || body.contains("name=\"license\""));
    }

    @Test
    public void editDpUploadsAPickedPhoto() throws Exception {
        replies.put("update_driver_photo", "{'status':'ok'}");
        tapOnProfile(R.id.profile_img_edt);
        EditDPActivity edit = next(EditDPActivity.class);
        pick(edit, R.id.new_image);
        edit.findViewById(R.id.save_image).performClick();
        waitFor(edit::isFinishing);
        String body = received.get("update_driver_photo");
        // The photo part is named photo.jpg, carries JPEG bytes and goes with driverid.
        assertTrue(body.contains("name=\"photo\"; filename=\"photo.jpg\"" + JPEG) && body.contains("name=\"driverid\"\r\n\r\n7\r\n"));
    }

    @Test
    public void districtBeforeAStateIsRefused() throws Exception {
        // A blank stateid makes the district tap show "Select State" and open no editor.
        replies.put("edit_driver", PROFILE.replace("'stateid':'1'", "'stateid':''"));
        tapOnProfile(R.id.district);
        assertEquals("Select State", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aRefusedEditShowsItsMsgAndKeepsTheScreen() throws Exception {
        replies.put("update_driver", "{'status':'error','msg':'The value can not be empty'}");
        tapOnProfile(R.id.veh_no);
        EditTextValues edit = next(EditTextValues.class);
        ((EditText) edit.findViewById(R.id.value)).setText("");
        edit.findViewById(R.id.save).performClick();
        waitForToast("The value can not be empty");
        assertFalse(edit.isFinishing());
    }
}
