/*
 * Runs as a manual demo rather than a check. It seeds the signed-in user and the partner's
 * connected flag, then launches HomeActivity with extras read from system properties. It drains
 * the main looper so the text views and the list settle, then prints the header, the nickname and
 * each laid-out message row.
 */
package random.anonymous.dating.chat.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the host and the screens before this one (sign-in, and the match that connects
 * the partner to this user), opens the real HomeActivity with the partner's extras and prints what it shows.
 * Asserts nothing. Run: mvn -B -q test -Dtest=ChatStart -Dreceivername=Ann -Dgender=Female
 */
@RunWith(RobolectricTestRunner.class)
public class ChatStart {

    @Test
    public void start() {
        String picture = "android.resource://random.anonymous.dating.chat.app/drawable/question";
        // The partner key comes from -Dreceiverkey and defaults to "partner". The same value feeds
        // both the connected flag and the extra, so the two agree.
        String partner = System.getProperty("receiverkey", "partner");
        FirebaseAuth.getInstance().signIn("me", "Bob", picture);
        // Marks the partner as connected to "me", the uid signed in on the line above.
        // HomeActivityTest writes "not" here to play a partner who has left.
        FirebaseDatabase.getInstance().getReference("Users").child(partner).child("connected").setValue("me");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("receiverkey", partner)
                .putExtra("receivername", System.getProperty("receivername", "Ann"))
                .putExtra("age", System.getProperty("age", "24"))
                .putExtra("gender", System.getProperty("gender", "Female"))
                .putExtra("picurl", System.getProperty("picurl", picture));
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // Runs the queued main-thread work, such as the list's first layout, before any view is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("header: " + ((TextView) activity.findViewById(R.id.receiver_name_tv)).getText());
        System.out.println("nickname: " + ((TextView) activity.findViewById(R.id.nickName)).getText());
        RecyclerView list = activity.findViewById(R.id.userMessages);
        // Only rows the RecyclerView has laid out are its children, so a long conversation prints
        // just the visible part.
        for (int i = 0; i < list.getChildCount(); i++) {
            HomeActivity.MessageViewHolder row = (HomeActivity.MessageViewHolder) list.getChildViewHolder(list.getChildAt(i));
            // Own messages show in messageText1 with messageText gone, and the partner's show in
            // messageText, as HomeActivityTest asserts; this picks whichever one holds the text.
            TextView text = row.messageText.getVisibility() == android.view.View.GONE ? row.messageText1 : row.messageText;
            System.out.println("message: " + text.getText());
        }
    }
}
