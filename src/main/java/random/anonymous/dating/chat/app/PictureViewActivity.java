/*
 * Shows one picture full screen: Glide loads the picurl extra of the starting intent into the
 * picture view.
 */
package random.anonymous.dating.chat.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class PictureViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_view);

        // The picture of the tapped message, shown whole.
        ImageView picture = findViewById(R.id.picture);
        // Needs the picurl extra; with no extras the chained call throws NullPointerException.
        Glide.with(this)
                .load(getIntent().getExtras().get("picurl").toString()).into(picture);
    }
}
