/*
 * Drives HomeActivity under Robolectric, one user step per numbered group. Each test signs a user
 * in, marks the partner connected to that user and opens the chat with the partner's extras. It
 * then writes database nodes or clicks views, and drains the main looper before checking what the
 * screen shows or what was stored under Messages and Users. The helpers share the controller and
 * activity fields that open sets, so open must run before row, send, pick, clickInDrawer or the
 * adapter checks.
 */
package random.anonymous.dating.chat.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** Users of each test's own, so that no earlier test's screens hear this one. */
    private final String me = "me-" + UUID.randomUUID(), partner = "partner-" + UUID.randomUUID();
    /**
     * A fresh PNG made before each test. It serves as the partner's photo, the picked image and
     * the picture in messages.
     */
    private File picture;
    /**
     * Set by open; a second open in one test replaces both fields.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;

    @Before
    public void makePicture() throws Exception {
        picture = File.createTempFile("picture", ".png");
        picture.deleteOnExit();
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // Seeded with 1, so every run writes the same pixels.
        Random random = new Random(1);
        // Walks the image row by row: x = i % 64 and y = i / 64, so i = 65 sets pixel (1, 1).
        for (int i = 0; i < 64 * 64; i++) image.setRGB(i % 64, i / 64, random.nextInt());
        ImageIO.write(image, "png", picture);
    }

    /**
     * Signs in "me" as Bob with the given photo, which may be null, and connects the partner
     * before building the screen, so HomeActivity starts with a live partner. The gender extra
     * drives the header: "Female" gives "Ann (24 F)", "Male" gives "Ann (24 M)" and "Other" gives
     * "Stranger", as the tests below check.
     */
    private HomeActivity open(String gender, String photoUrl) {
        FirebaseAuth.getInstance().signIn(me, "Bob", photoUrl);
        ref("Users/" + partner + "/connected").setValue(me);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("receiverkey", partner).putExtra("receivername", "Ann").putExtra("age", "24")
                .putExtra("gender", gender).putExtra("picurl", Uri.fromFile(picture).toString());
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        activity = controller.get();
        // Lets posted work, such as the list layout and picture callbacks, finish before the
        // caller looks at views.
        idle();
        return activity;
    }

    private static void idle() {
        // Runs the main looper's tasks while advancing its clock 50 ms, so work posted with a
        // delay of up to 50 ms also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /**
     * Returns the first value the listener receives during addValueEventListener itself, so it
     * needs the database to call back at once; without that call, values.get(0) throws
     * IndexOutOfBoundsException. A null result means nothing is stored at the path.
     */
    private static Object read(String path) {
        final List<Object> values = new ArrayList<>();
        ref(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                values.add(dataSnapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        return values.get(0);
    }

    /**
     * Writes a node shaped like the stored messages into my copy of the conversation. The key sets
     * the list order and the fixed time keeps the time text comparable.
     */
    private void message(String key, String from, String text, String pictureUrl) {
        Map<String, Object> message = new HashMap<>();
        message.put("message", text);
        message.put("time", 1700000000000L);
        message.put("from", from);
        message.put("postimageurl", pictureUrl);
        ref("Messages/" + me + "/" + partner + "/" + key).setValue(message);
    }

    private HomeActivity.MessageViewHolder row(int position) {
        RecyclerView list = activity.findViewById(R.id.userMessages);
        // Gives null for a position the list has not laid out, which newMessagesScrollIntoView
        // relies on.
        return (HomeActivity.MessageViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Glide loads off the main thread, so this sleeps and then drains the looper to deliver the
     * result. It tries at most 200 rounds of 20 ms, about 4 s, before failing.
     */
    private static void waitForPicture(ImageView view) throws InterruptedException {
        for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull(view.getDrawable());
    }

    /**
     * Fails unless the path holds exactly one child, then returns that child whatever its key.
     */
    private Map<?, ?> onlyMessage(String path) {
        Map<?, ?> messages = (Map<?, ?>) read(path);
        assertEquals(1, messages.size());
        return (Map<?, ?>) messages.values().iterator().next();
    }

    private void send(String text) {
        ((EditText) activity.findViewById(R.id.messageInput)).setText(text);
        activity.findViewById(R.id.fabMainMessage).performClick();
        idle();
    }

    /**
     * getNext consumes the chooser started for result, then answers it with resultCode and the
     * temp picture as data.
     */
    private void pick(int resultCode) {
        activity.findViewById(R.id.btnSelectImage).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, resultCode, new Intent().setData(Uri.fromFile(picture)));
    }

    private Dialog clickInDrawer(int item) {
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // Fires the item as a tap would, which also makes the NavigationView listener run.
        navigation.getMenu().performIdentifierAction(item, 0);
        idle();
        // Returns the newest dialog, which is an older one if the item opened none.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Checks that the dialog is the leave question before pressing the button, so a wrong dialog
     * fails here.
     */
    private static void answer(Dialog dialog, int button) {
        assertEquals("Do you want to leave?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    // 1. Open a chat with a partner.
    @Test
    public void opensChatWithPartnerAndUser() throws Exception {
        // The user's photo is the temp picture too, so both picture views below have something to
        // load.
        open("Female", Uri.fromFile(picture).toString());
        assertEquals("Ann (24 F)", ((TextView) activity.findViewById(R.id.receiver_name_tv)).getText().toString());
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.nickName)).getText().toString());
        waitForPicture((ImageView) activity.findViewById(R.id.user_pic));
        waitForPicture((ImageView) activity.findViewById(R.id.profile_picture));
    }

    /**
     * A user with no photo must still reach the chat and send; the second open then checks the
     * fallback header.
     */
    @Test
    public void headerFollowsGender_andUserWithoutPhotoReachesChat() {
        open("Male", null);
        assertEquals("Ann (24 M)", ((TextView) activity.findViewById(R.id.receiver_name_tv)).getText().toString());
        send("hello");
        // The partner's copy lives at Messages/partner/me, so this proves the send reached the
        // other side.
        assertEquals("hello", onlyMessage("Messages/" + partner + "/" + me).get("message"));

        // Signs in again and replaces the controller and activity, so the header read next is the
        // new screen's.
        open("Other", null);
        assertEquals("Stranger", ((TextView) activity.findViewById(R.id.receiver_name_tv)).getText().toString());
    }

    // 2. See the conversation.
    @Test
    public void listsConversationInKeyOrderOnEachSide() throws Exception {
        // k2 is written before k1, but the list follows key order: row 0 is k1 (mine), row 1 is k2
        // and row 2 is k3, which is added after open.
        message("k2", partner, "hi", "");
        message("k1", me, "hello", "");
        open("Female", null);
        // Written after open, so it reaches the list only through the adapter's live listener.
        message("k3", partner, "", Uri.fromFile(picture).toString());
        idle();

        HomeActivity.MessageViewHolder partners = row(1), pictureRow = row(2);
        assertEquals("hi", partners.messageText.getText().toString());
        // A partner's text row shows only messageText; the own-side view and the picture stay
        // gone.
        assertEquals(View.GONE, partners.messageText1.getVisibility());
        assertEquals(View.GONE, partners.postPic.getVisibility());
        // A picture row hides messageText as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, pictureRow.messageText.getVisibility());
        assertEquals(View.VISIBLE, pictureRow.postPic.getVisibility());
        waitForPicture(pictureRow.postPic);
        // The progress circle hides once the picture has loaded.
        assertEquals(View.GONE, pictureRow.progress_circular.getVisibility());

        // A row not yet laid out has no picture yet: its progress shows.
        RecyclerView list = activity.findViewById(R.id.userMessages);
        // A holder bound outside any layout has no loaded picture yet, so right after binding its
        // progress must still show.
        HomeActivity.MessageViewHolder unloaded = (HomeActivity.MessageViewHolder) list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(unloaded, 2);
        assertEquals(View.VISIBLE, unloaded.progress_circular.getVisibility());

        // Rows 1 and 2 were on screen after the last insert; scrolling back lays out row 0 for the
        // own-side checks.
        list.scrollToPosition(0);
        idle();
        HomeActivity.MessageViewHolder own = row(0);
        assertEquals("hello", own.messageText1.getText().toString());
        assertEquals(View.VISIBLE, own.messageText1.getVisibility());
        assertEquals(View.GONE, own.messageText.getVisibility());
        // The expected text uses the same pattern and default time zone, so the check holds in any
        // zone.
        assertEquals(DateFormat.format("HH:mm \n (dd-MM-yyyy)", 1700000000000L).toString(), own.messageTime1.getText().toString());
    }

    @Test
    public void newMessagesScrollIntoView() {
        open("Female", null);
        // Keys start at k10 so that all have two digits and string order equals number order; "k9"
        // would sort after "k10". k10 to k39 fill positions 0 to 29.
        for (int i = 10; i < 40; i++) {
            message("k" + i, partner, "message " + i, "");
            idle();
        }
        // The newest row is laid out and the first is off screen, so each insert scrolled the list
        // to the end.
        assertNotNull(row(29));
        assertNull(row(0));
    }

    // 3. Send a text.
    @Test
    public void sendsTextToBothCopies_butNotAnEmptyOne() {
        open("Female", null);
        // An empty input shows a toast, and the null read below proves nothing was written under
        // me.
        send("");
        assertEquals("Please Write Something!", ShadowToast.getTextOfLatestToast());
        assertNull(read("Messages/" + me));

        // Taken before sending, so a stored time at or above it shows the clock was read at send.
        long before = System.currentTimeMillis();
        send("hello");
        Map<?, ?> mine = (Map<?, ?>) read("Messages/" + me + "/" + partner);
        Map<?, ?> theirs = (Map<?, ?>) read("Messages/" + partner + "/" + me);
        // Both copies share one key, so they can be compared child by child.
        assertEquals(mine.keySet(), theirs.keySet());
        Map<?, ?> message = (Map<?, ?>) mine.values().iterator().next(), mirror = (Map<?, ?>) theirs.values().iterator().next();
        assertEquals("hello", message.get("message"));
        assertEquals(me, message.get("from"));
        assertEquals(me, mirror.get("from"));
        // In my copy receiver is the partner's name and sendername is mine; the partner's copy has
        // my name as receiver.
        assertEquals("Ann", message.get("receiver"));
        assertEquals("Bob", message.get("sendername"));
        assertEquals("Bob", mirror.get("receiver"));
        // A text message stores an empty picture URL.
        assertEquals("", message.get("postimageurl"));
        assertEquals(message.get("time"), mirror.get("time"));
        assertTrue((Long) message.get("time") >= before);
        assertEquals("", ((EditText) activity.findViewById(R.id.messageInput)).getText().toString());
        assertEquals("hello", row(0).messageText1.getText().toString());
    }

    // 4. Partner has left.
    @Test
    public void partnerWhoLeftGetsNothing() {
        open("Female", null);
        // Switched after open, so the screen must read the flag at send time.
        ref("Users/" + partner + "/connected").setValue("not");
        send("hello");
        assertEquals("Your Partner Has Left! Find Another", ShadowToast.getTextOfLatestToast());
        assertNull(read("Messages/" + me));
    }

    // 5. Pick a picture.
    @Test
    public void picksPicture_keepsItOnCancelledPick_andCancelsIt() {
        open("Female", null);
        activity.findViewById(R.id.btnSelectImage).performClick();
        Intent chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(71, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        View cancel = activity.findViewById(R.id.cancelImage), select = activity.findViewById(R.id.btnSelectImage);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        // The select button's tag is 1 while a picture is chosen and 0 when none is.
        assertEquals(1, select.getTag());

        // A cancelled second pick leaves the first choice in place.
        pick(Activity.RESULT_CANCELED);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertEquals(1, select.getTag());

        cancel.performClick();
        assertEquals(View.GONE, cancel.getVisibility());
        assertEquals(0, select.getTag());
    }

    // 6. Send a picture.
    @Test
    public void sendsPictureAfterUpload() throws Exception {
        open("Female", null);
        pick(Activity.RESULT_OK);
        View progress = activity.findViewById(R.id.progress_circular), fab = activity.findViewById(R.id.fabMainMessage);
        fab.performClick();
        while (progress.getVisibility() != View.VISIBLE) shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse(fab.isEnabled());
        assertNull(read("Messages/" + me));

        // Draining now lets the upload and the two writes finish.
        idle();
        assertTrue(fab.isEnabled());
        assertEquals(View.GONE, progress.getVisibility());
        Map<?, ?> message = onlyMessage("Messages/" + me + "/" + partner);
        // The picture is stored at SentPictures/me/<postimagetitle>.jpg, and its download URL must
        // be the stored postimageurl.
        Task<Uri> stored = FirebaseStorage.getInstance().getReference("SentPictures")
                .child(me + "/" + message.get("postimagetitle") + ".jpg").getDownloadUrl();
        assertEquals(stored.getResult().toString(), message.get("postimageurl"));
        // The test reads the download URL's path as a local file and expects the picked bytes
        // unchanged.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(new File(stored.getResult().getPath()).toPath()));
        // After sending, the picture choice is reset, the same as pressing cancel.
        assertEquals(View.GONE, activity.findViewById(R.id.cancelImage).getVisibility());
        assertEquals(0, activity.findViewById(R.id.btnSelectImage).getTag());
    }

    @Test
    public void failedUploadSendsNothing() {
        open("Female", null);
        pick(Activity.RESULT_OK);
        // Deleting the picked file before sending makes the upload fail.
        assertTrue(picture.delete());
        activity.findViewById(R.id.fabMainMessage).performClick();
        idle();
        assertEquals("Check Intenet Connection!", ShadowToast.getTextOfLatestToast());
        // After the failure the button must be usable again, and nothing may be stored.
        assertTrue(activity.findViewById(R.id.fabMainMessage).isEnabled());
        assertNull(read("Messages/" + me));
    }

    // 7. Open a picture.
    @Test
    public void tappedPictureOpensPictureView() throws Exception {
        String url = Uri.fromFile(picture).toString();
        message("k1", me, "look", url);
        open("Female", null);
        // Own messages show their picture in postPic1; tapping it must start PictureViewActivity
        // with the same URL.
        row(0).postPic1.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PictureViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("picurl"));

        // Opens the viewer with the intent the chat started, so the whole hand-off is checked.
        PictureViewActivity view = Robolectric.buildActivity(PictureViewActivity.class, intent).setup().get();
        waitForPicture((ImageView) view.findViewById(R.id.picture));
    }

    // 8. Sound on the partner's side.
    @Test
    public void everyOtherChangeOnPartnersSidePlaysSound() {
        String sound = "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.sound;
        // Gives the raw sound a 100 ms length and no preparation delay, so the shadow player can
        // prepare and finish it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(100, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer the screen creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        open("Female", null);
        // Counts after each of the four changes k0 to k3: a player appears on the second and
        // fourth, that is on every other change.
        int[] expected = {0, 1, 1, 2};
        for (int i = 0; i < expected.length; i++) {
            ref("Messages/" + partner + "/" + me + "/k" + i).setValue("message " + i);
            // Checked with no idle in between, so the player must be made within the write's own
            // callback.
            assertEquals(expected[i], players.size());
        }
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        }
        // 200 ms is past the 100 ms length, so each player must reach END, the state that follows
        // release().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }

        // A closed chat plays nothing more.
        controller.pause().stop().destroy();
        ref("Messages/" + partner + "/" + me + "/k4").setValue("message 4");
        ref("Messages/" + partner + "/" + me + "/k5").setValue("message 5");
        assertEquals(2, players.size());
    }

    // 9. Leave the chat.
    @Test
    public void backAsksBeforeLeaving_andLeavingCleansUp() {
        open("Female", null);
        message("k1", partner, "hi", "");
        activity.onBackPressed();
        // The negative answer keeps the chat open.
        answer(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        answer(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // Cleanup is expected once the finished screen is destroyed: my connected flag becomes
        // "not", my status "available", and my messages are removed.
        controller.pause().stop().destroy();
        assertEquals("not", read("Users/" + me + "/connected"));
        assertEquals("available", read("Users/" + me + "/status"));
        assertNull(read("Messages/" + me));

        // The closed screen hears nothing more.
        message("k2", partner, "still there?", "");
        ref("Users/" + partner + "/connected").setValue("not");
        assertEquals(0, activity.adapter.getItemCount());
        assertFalse(activity.left);
    }

    @Test
    public void turningThePhoneKeepsTheChat() {
        open("Female", null);
        message("k1", partner, "hi", "");
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change recreates the activity, after which controller.get() returns
        // the new one while the activity field still holds the old one.
        controller.configurationChange(turned);
        // Turning is not leaving: my connected flag, never written by open, stays null.
        assertNull(read("Users/" + me + "/connected"));
        assertEquals(1, controller.get().adapter.getItemCount());
    }

    @Test
    public void backClosesOpenDrawer_andSignOutItemAsks() {
        open("Female", null);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opens without animation; back must then close the drawer instead of asking.
        drawer.openDrawer(GravityCompat.START, false);
        Dialog before = ShadowDialog.getLatestDialog();
        activity.onBackPressed();
        // Steps the closing animation in 16 ms frames, at most 100, with computeScroll driving the
        // drawer's movement.
        for (int i = 0; i < 100 && drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // An unchanged latest dialog shows that back opened none.
        assertEquals(before, ShadowDialog.getLatestDialog());

        answer(clickInDrawer(R.id.nav_sign_out), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    // 10. Rate the app; 11. More apps.
    private void opensLinkOrSaysInvalid(int item, String link) {
        open("Female", null);
        clickInDrawer(item);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(link, intent.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickInDrawer(item);
        assertEquals("Invalid request", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateUsOpensMarket() {
        opensLinkOrSaysInvalid(R.id.rate_us, "market://details?id=random.anonymous.dating.chat.app");
    }

    @Test
    public void moreAppsOpensDeveloperPage() {
        opensLinkOrSaysInvalid(R.id.moreapps, "https://play.google.com/store/apps/developer?id=example_developer");
    }
}
