/*
 * Runs a one-to-one chat between the signed-in user and a partner whose id, name, age, gender and
 * photo URL arrive as intent extras. Each message, text or picture, is written twice under one
 * push key: once under Messages/<sender>/<receiver> and once under Messages/<receiver>/<sender>.
 * The list shows this user's own copy through a FirebaseRecyclerAdapter. A value listener on the
 * partner's Users node sets the left flag, which blocks sending, and a child listener on the
 * partner's Messages node plays a sound. Pictures flow from pickImage to onActivityResult, then on
 * send to uploadImage, whose Storage download URL is handed to sendMessage; onDestroy later frees
 * this user and detaches the listeners.
 */
package random.anonymous.dating.chat.app;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    public static String seenValue = "Unseen";
    String url = "";
    /**
     * Counter for the sound listener, incremented on each change before the parity test. Starting
     * at 1, the first change makes it 2, which is even, so the sound plays on the 1st, 3rd and 5th
     * changes and stays silent on the 2nd and 4th.
     */
    int count = 1;

    String receivername = "";
    String receiverImageUrl =  "";
    /**
     * Written only by the exit dialogs' buttons. The Yes button also calls finish() itself, so
     * leaving does not wait for the checks that follow each show() call.
     */
    boolean leaveConfirmed = false;
    String receiverAge = "";
    String receiverGender = "";
    /**
     * Set by partnerLeftListener: true once the partner's "connected" value no longer equals this
     * user's id. The send button reads it before doing anything else.
     */
    boolean left = false;
    /**
     * Chooses what the send button does: true means upload the picked picture, false means send
     * text only. It becomes true after a successful pick, and false again after cancel or a
     * finished upload.
     */
    boolean imageSelected = false;
    ImageButton btnImageSelect, btnCancelImage, btnSmiley;
    /**
     * Content URI of the picked picture. uploadImage sends the file at this URI to Storage, so it
     * must be set before a picture send.
     */
    private Uri filePath;
    /**
     * Request code passed to startActivityForResult in pickImage and matched again in
     * onActivityResult, so only results from the image chooser are handled there.
     */
    private final int PICK_IMAGE_REQUEST = 71;
    ProgressDialog uploadDialog;
    TextView receiverNameTv;

    /**
     * Filled in onCreateViewHolder as the screen width minus the measured width of a time label.
     * This caps how wide a message bubble can grow.
     */
    int maxWidth, maxWidth1;
    private FirebaseAuth mAuth, mAuth1;
    private DatabaseReference rootRef, notificationsReference;
    private String messageReceiverId, messageReceiverName, messageSenderId;
    public String messageText;
    private TextView userText;
    private RecyclerView userMessages;
    private ImageButton fabMainMessaging;
    private EditText messageInput;
    Bitmap picToUpload;
    private LinearLayoutManager linearLayoutManager;
    FirebaseRecyclerAdapter<Messages, MessageViewHolder> adapter;
    FirebaseRecyclerOptions<Messages>options;
    /**
     * Both listeners are kept in fields so onDestroy can pass these exact instances to
     * removeEventListener.
     */
    private ValueEventListener partnerLeftListener;
    private ChildEventListener soundListener;

    CircleProgressBar circleProgressBar;
    int pStatus = 0;
    private Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Every extra read here (age, gender, picurl, receivername and, further down, receiverkey)
        // must be present. A missing extra makes get return null, and toString then throws, which
        // ends onCreate.
        receiverAge = getIntent().getExtras().get("age").toString();
        receiverGender = getIntent().getExtras().get("gender").toString();
        receiverImageUrl = getIntent().getExtras().get("picurl").toString();
        receivername = getIntent().getExtras().get("receivername").toString();

        receiverNameTv = findViewById(R.id.receiver_name_tv);

        // Only the exact strings "Male" and "Female" fill the label. For example, name "Alex", age
        // "24" and gender "Female" give "Alex (24 F)"; any other gender leaves the layout's text
        // unchanged.
        if (receiverGender.equals("Male")) {
            receiverNameTv.setText(receivername + " (" + receiverAge + " M)");
        } else if (receiverGender.equals("Female")) {
            receiverNameTv.setText(receivername + " (" + receiverAge + " F)");
        }

        CircularImageView userPic = findViewById(R.id.user_pic);
        userPic.setBorderWidth(5f);
        userPic.addShadow();
        userPic.setShadowRadius(10f);
        userPic.setShadowColor(Color.RED);
        userPic.setBackgroundColor(Color.RED);
        userPic.setShadowGravity(CircularImageView.ShadowGravity.CENTER);

        Glide.with(this)
                .load(receiverImageUrl).into(userPic);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Fills the drawer header with the signed-in user's photo and display name. Any exception
        // here, such as a user with no photo URL, is swallowed and leaves the header as laid out.
        try {
            CircularImageView profilePicture = navigationView.getHeaderView(0).findViewById(R.id.profile_picture);
            TextView nickName = navigationView.getHeaderView(0).findViewById(R.id.nickName);

            profilePicture.setBorderWidth(10f);
            profilePicture.addShadow();
            profilePicture.setShadowRadius(15f);
            profilePicture.setShadowColor(Color.RED);
            profilePicture.setBackgroundColor(Color.RED);
            profilePicture.setShadowGravity(CircularImageView.ShadowGravity.CENTER);

            Glide.with(HomeActivity.this)
                    .load(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl().toString()).into(profilePicture);
            nickName.setText(FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        } catch (Exception e) {
        }

        // The partner's key is used as a path segment in Users and Messages and identifies the
        // partner throughout the screen.
        messageReceiverId = getIntent().getExtras().get("receiverkey").toString();
        messageReceiverName = getIntent().getExtras().get("receivername").toString();

        messageInput = findViewById(R.id.messageInput);
        fabMainMessaging = findViewById(R.id.fabMainMessage);
        userMessages = findViewById(R.id.userMessages);
        btnImageSelect = findViewById(R.id.btnSelectImage);
        btnCancelImage = findViewById(R.id.cancelImage);

        linearLayoutManager = new LinearLayoutManager(HomeActivity.this, LinearLayoutManager.VERTICAL, false);
        // Stacking from the end keeps a short list anchored at the bottom, next to the input
        // field.
        linearLayoutManager.setStackFromEnd(true);
        userMessages.setHasFixedSize(true);
        userMessages.setLayoutManager(linearLayoutManager);

        rootRef = FirebaseDatabase.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();

        // Unlike the header code, this line sits outside any try, so onCreate needs a signed-in
        // user here.
        messageSenderId = mAuth.getCurrentUser().getUid();

        // The tag mirrors imageSelected as 0 or 1 and is updated everywhere that flag changes.
        btnImageSelect.setTag(0);

        circleProgressBar = findViewById(R.id.progress_circular);

        //value event listener to check whether the partner has left
        FirebaseDatabase.getInstance().getReference("Users").child(messageReceiverId)
                .addValueEventListener(partnerLeftListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        try {
                            // "connected" equal to this user's id means the partner is still in
                            // this chat. Any other value counts as left, including "not", which
                            // onDestroy writes for a departing user. If the field is missing,
                            // getValue returns null, equals throws, the catch swallows it, and
                            // left keeps its last value.
                            if (!dataSnapshot.child("connected").getValue().equals(messageSenderId)) {
                                left = true;
                            } else {
                                left = false;
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

        // getMessages must run before the observer is registered below, because it creates
        // adapter. If it fails, adapter stays null, and that registration throws inside its own
        // try.
        try {
            getMessages();
        } catch (Exception e) {
        }

        fabMainMessaging.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the partner counts as gone, nothing is sent and a toast appears instead.
                if (left) {
                    Toast.makeText(HomeActivity.this, "Your Partner Has Left! Find Another", Toast.LENGTH_LONG).show();
                } else {
                    try {
                        // A picture send still carries the typed text: uploadImage calls
                        // sendMessage, which reads the input field only after the upload finishes.
                        if (imageSelected) {
                            uploadImage(picToUpload);
                        } else {
                            // Empty title and URL mark a text-only message, so sendMessage's empty
                            // check then depends on the typed text alone.
                            sendMessage("", "");
                        }
                    } catch (Exception e) {

                    }
                }
            }
        });

        btnImageSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });

        // Undoes a pick: hides the cancel button, restores the send-image icon and clears the flag
        // and tag. The send button then sends text only.
        btnCancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnCancelImage.setVisibility(View.GONE);
                btnImageSelect.setBackgroundResource(android.R.color.transparent);

                Bitmap sendImageIcon = BitmapFactory.decodeResource(getResources(), R.drawable.sendimage);
                btnImageSelect.setImageBitmap(sendImageIcon);
                imageSelected = false;
                btnImageSelect.setTag(0);
            }
        });

        //Scroll to Bottom
        try {
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);
                    // Worked case: 10 rows shown, the last one (index 9) fully visible, and a new
                    // row inserted at 10, so the count is 11. Then 10 >= 10 and 9 == 10 - 1, and
                    // the list scrolls. If the user has scrolled up so that row 5 is the last
                    // visible, no scroll happens.
                    int messageCount = adapter.getItemCount();
                    int lastVisiblePosition =
                            linearLayoutManager.findLastCompletelyVisibleItemPosition();
                    // If the recycler view is initially being loaded or the
                    // user is at the bottom of the list, scroll to the bottom
                    // of the list to show the newly added message.
                    if (lastVisiblePosition == RecyclerView.NO_POSITION ||
                            (positionStart >= (messageCount - 1) &&
                                    lastVisiblePosition == (positionStart - 1))) {

                        linearLayoutManager.scrollToPosition(positionStart);
                    }
                }
            });
        } catch (Exception e) {
        }

        //play a sound on every second change in the partner's messages
        FirebaseDatabase.getInstance().getReference("Messages").child(messageReceiverId)
                .addChildEventListener(soundListener = new ChildEventListener() {
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                    }

                    @Override
                    public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                        // This user's own sendMessage writes its receiver copy under
                        // Messages/<partner>/<this user>, and the partner's sendMessage writes its
                        // sender copy to the same path. So messages from both sides change that
                        // child of the watched node.
                        count++;
                        if( count%2 == 0){
                            // Each player is released once its sound has played.
                            MediaPlayer player = MediaPlayer.create(HomeActivity.this, R.raw.sound);
                            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    mp.release();
                                }
                            });
                            player.start();
                        }
                    }

                    @Override
                    public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                    }

                    @Override
                    public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer takes the back press first; the leave dialog appears only when the drawer
        // is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            leaveConfirmed = true;
                            finish();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            leaveConfirmed = false;
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Do you want to leave?").setTitle("Exit Chat")
                    .setIcon(R.drawable.question)
                    .setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show();
            // show() returns before the user answers, so this reads leaveConfirmed as it stood
            // when the dialog opened. Leaving on this tap happens through finish() in the Yes
            // handler.
            if (leaveConfirmed) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // The sign-out item shows the same leave dialog as the back button. Yes only finishes the
        // screen; the Users and Messages cleanup happens in onDestroy.
        if (id == R.id.nav_sign_out) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            leaveConfirmed = true;
                            finish();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            leaveConfirmed = false;
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Do you want to leave?").setTitle("Exit Chat")
                    .setIcon(R.drawable.question)
                    .setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show();
            if (leaveConfirmed) {
                super.onBackPressed();
            }
        } else if (id == R.id.rate_us) {
            rateApp();
        } else if ( id == R.id.moreapps){
            moreApps();
        }

        // Every item, including the ones handled above, closes the drawer. Returning true marks
        // the item as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void getMessages() {
        // Only this user's copy of the conversation is queried; the partner's copy under
        // Messages/<receiver>/<sender> is never read here.
        DatabaseReference chatRef = FirebaseDatabase.getInstance().getReference().child("Messages").child(messageSenderId).child(messageReceiverId);
        options = new FirebaseRecyclerOptions.Builder<Messages>().
                setQuery(chatRef, Messages.class).build();
        adapter = new FirebaseRecyclerAdapter<Messages, MessageViewHolder>(options) {
            @NonNull
            @Override
            public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Example of the width caps: on a 1080 px wide screen, a time label that measures
                // 200 px leaves each message text a maximum width of 880 px.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.the_message, parent, false);
                mAuth1 = FirebaseAuth.getInstance();
                // Your device screen width
                int width = Resources.getSystem().getDisplayMetrics().widthPixels;
                //choose your hours, minutes textviews
                TextView messageTime = view.findViewById(R.id.message_time);
                TextView messageTime1 = view.findViewById(R.id.message_time1);
                //measure specs
                messageTime.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                messageTime1.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                //measure Width
                int timeWidth = messageTime.getMeasuredWidth();
                int timeWidth1 = messageTime1.getMeasuredWidth();
                //set Max Width
                maxWidth = width - timeWidth;
                maxWidth1 = width - timeWidth1;

                TextView messageText = view.findViewById(R.id.message_text);
                TextView messageText1 = view.findViewById(R.id.message_text1);
                messageText.setMaxWidth(maxWidth);
                messageText1.setMaxWidth(maxWidth1);

                return new MessageViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(final MessageViewHolder holder, final int position, final Messages model) {
                // A row is this user's own message when "from" equals the current uid. Own
                // messages use the views ending in 1 with the rounded_rectangle_orange background;
                // the partner's use the unsuffixed views with rounded_rectangle_orange1.
                String messageSenderId = mAuth.getCurrentUser().getUid();
                String fromUserId = model.getFrom();

                // A fresh generated id is given to the row's layout on every bind.
                holder.relativeLayout.setId(View.generateViewId());
                if (fromUserId.equals(messageSenderId)) {
                    // Rows are recycled, so each branch hides the other side's picture, text and
                    // time views. Otherwise a reused row could still show them from an earlier
                    // message.
                    holder.postPic.setVisibility(View.GONE);
                    try {
                        final String postimageurl = model.getPostimageurl();

                        // An empty URL means a text message, so the picture is hidden. A null URL
                        // throws at equals and lands in the catch below, which also hides the
                        // picture.
                        if (postimageurl.equals("")) {
                            holder.postPic1.setVisibility(View.GONE);
                        } else {

                            // The picture is capped at 200 by 250 sp, converted to pixels with the
                            // display's text scale. For example, a scale of 2.0 gives at most 400
                            // by 500 px.
                            int widthPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 200F, getResources()
                                    .getDisplayMetrics());
                            int heightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 250F, getResources()
                                    .getDisplayMetrics());

                            holder.postPic1.setMaxHeight(heightPixels);
                            holder.postPic1.setMaxWidth(widthPixels);

                            holder.postPic1.setVisibility(View.VISIBLE);

                            holder.progress_circular1.setVisibility(View.VISIBLE);
                            // The circle shows a fixed value, not download progress, while Glide
                            // loads. The listener hides it on success and on failure alike.
                            holder.progress_circular1.setProgress(89);

                            Glide.with(HomeActivity.this)
                                    .load(postimageurl)
                                    .listener(new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                            Toast.makeText(HomeActivity.this, "Failed To Load!", Toast.LENGTH_SHORT).show();
                                            holder.progress_circular1.setVisibility(View.GONE);
                                            // Returning false from both callbacks lets Glide go on
                                            // and update the ImageView itself; the listener only
                                            // hides the circle and, on failure, shows a toast.
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                            holder.progress_circular1.setVisibility(View.GONE);
                                            return false;
                                        }
                                    })
                                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(40)))
                                    .into(holder.postPic1);
                            // Tapping the picture opens PictureViewActivity with the image URL
                            // under the "picurl" extra.
                            holder.postPic1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(HomeActivity.this, PictureViewActivity.class);
                                    intent.putExtra("picurl", model.getPostimageurl());
                                    startActivity(intent);
                                }
                            });

                        }

                    } catch (Exception e) {
                        holder.postPic1.setVisibility(View.GONE);
                    }

                    holder.messageText1.setVisibility(View.VISIBLE);
                    holder.messageTime1.setVisibility(View.VISIBLE);

                    holder.messageText1.setBackgroundResource(R.drawable.rounded_rectangle_orange);
                    holder.messageText1.setText(model.getMessage());
                    // time holds the server timestamp in milliseconds. The pattern prints the hour
                    // and minute, then the day-month-year in parentheses on a new line.
                    holder.messageTime1.setText(DateFormat.format("HH:mm \n (dd-MM-yyyy)",model.getTime()));

                    holder.messageText.setVisibility(View.GONE);
                    holder.messageTime.setVisibility(View.GONE);

                    // A picture sent with no caption keeps its text view INVISIBLE rather than
                    // GONE, so the empty bubble still takes its space beside the time.
                    if (model.getMessage().equals("") && !model.getPostimageurl().equals("")) {
                        holder.messageText1.setVisibility(View.INVISIBLE);
                    } else {
                        holder.messageText1.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.postPic1.setVisibility(View.GONE);
                    try {
                        final String postimageurl = model.getPostimageurl();

                        if (postimageurl.equals("")) {
                            holder.postPic.setVisibility(View.GONE);
                        } else {

                            int widthPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 200f, getResources()
                                    .getDisplayMetrics());
                            int heightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 250f, getResources()
                                    .getDisplayMetrics());

                            holder.postPic.setMaxHeight(heightPixels);
                            holder.postPic.setMaxWidth(widthPixels);

                            holder.postPic.setVisibility(View.VISIBLE);
                            holder.progress_circular.setVisibility(View.VISIBLE);

                            // Same fixed-value loading circle as the own-message branch, here for
                            // the partner's picture. Unlike that branch, this catch leaves the
                            // picture view as it was.
                            holder.progress_circular.setProgress(77);

                            Glide.with(HomeActivity.this)
                                    .load(postimageurl)
                                    .listener(new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                            Toast.makeText(HomeActivity.this, "Failed To Load!", Toast.LENGTH_SHORT).show();
                                            holder.progress_circular.setVisibility(View.GONE);
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                            holder.progress_circular.setVisibility(View.GONE);
                                            return false;
                                        }
                                    })
                                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(30)))
                                    .into(holder.postPic);

                            holder.postPic.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(HomeActivity.this, PictureViewActivity.class);
                                    intent.putExtra("picurl", model.getPostimageurl());
                                    startActivity(intent);
                                }
                            });
                        }
                    } catch (Exception e) {

                    }

                    holder.messageText.setVisibility(View.VISIBLE);
                    holder.messageTime.setVisibility(View.VISIBLE);

                    holder.messageText.setBackgroundResource(R.drawable.rounded_rectangle_orange1);
                    holder.messageText.setText(model.getMessage());
                    holder.messageTime.setText(DateFormat.format("HH:mm \n (dd-MM-yyyy)",model.getTime()));

                    holder.messageText1.setVisibility(View.GONE);
                    holder.messageTime1.setVisibility(View.GONE);

                    // Same caption rule as above, applied to the partner's text view.
                    if (model.getMessage().equals("") && !model.getPostimageurl().equals("")) {
                        holder.messageText.setVisibility(View.INVISIBLE);
                    } else {
                        holder.messageText.setVisibility(View.VISIBLE);
                    }
                }


            }
        };
        userMessages.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // FirebaseRecyclerAdapter receives no rows until startListening is called. onDestroy
        // stops it.
        adapter.startListening();
    }

    public void sendMessage(String postImageTitle, String postImageUrl) {
        // The text is read at send time. For a picture it is read after the upload, so any caption
        // typed earlier goes with the image.
        messageText = messageInput.getText().toString();
        // A message is refused only when the text is empty and there is no picture title. A
        // picture with no caption passes, because uploadImage always supplies a UUID title.
        if (TextUtils.isEmpty(messageText) && postImageTitle.equals("")) {
            Toast.makeText(this, "Please Write Something!", Toast.LENGTH_SHORT).show();
        } else {
            String messageSenderRef = "Messages" + "/" + messageSenderId + "/" + messageReceiverId;
            String messageReceiverRef = "Messages" + "/" + messageReceiverId + "/" + messageSenderId;

            // push() makes one key on the sender's path, and the receiver's copy reuses it, so
            // both copies of a message share the same key.
            DatabaseReference userMessageKeyRef = rootRef.child("Messages")
                    .child(messageSenderId).child(messageReceiverId).push();

            String messagePushID = userMessageKeyRef.getKey();

            Map messageTextBody = new HashMap<>();
            messageTextBody.put("message", messageText);
            // ServerValue.TIMESTAMP is replaced by the server with its own time in milliseconds,
            // so both copies carry the same server-side time, not the phone's clock.
            messageTextBody.put("time", ServerValue.TIMESTAMP);
            messageTextBody.put("from", messageSenderId);
            messageTextBody.put("receiver", messageReceiverName);
            messageTextBody.put("sendername", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
            // In each copy, "fromcorrection" holds the id of the other party as seen by that
            // copy's owner. "receiver" and "sendername" are swapped between the two copies, while
            // "from" is the sender's id in both.
            messageTextBody.put("fromcorrection", messageReceiverId);
            messageTextBody.put("seen", "Unseen");
            messageTextBody.put("postimagetitle", postImageTitle);
            messageTextBody.put("postimageurl", postImageUrl);


            Map messageTextBody2 = new HashMap<>();
            messageTextBody2.put("message", messageText);
            messageTextBody2.put("time", ServerValue.TIMESTAMP);
            messageTextBody2.put("from", messageSenderId);
            messageTextBody2.put("sendername", messageReceiverName);
            messageTextBody2.put("receiver", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
            messageTextBody2.put("fromcorrection", messageSenderId);
            messageTextBody2.put("seen", "Unseen");
            messageTextBody2.put("postimagetitle", postImageTitle);
            messageTextBody2.put("postimageurl", postImageUrl);

            // The keys are full paths from the root, so one updateChildren call writes both
            // copies. The write either lands at both locations or at neither.
            Map messageBodyDetails = new HashMap<>();
            messageBodyDetails.put(messageSenderRef + "/" + messagePushID, messageTextBody);
            messageBodyDetails.put(messageReceiverRef + "/" + messagePushID, messageTextBody2);


            rootRef.updateChildren(messageBodyDetails, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    // The input is cleared once the write succeeds. On failure, the error is
                    // logged and shown, and the typed text stays.
                    if (databaseError != null) {
                        Log.d("Chat Log", databaseError.getMessage());
                        Toast.makeText(HomeActivity.this, "Message Not Sent!", Toast.LENGTH_SHORT).show();
                    } else {
                        messageInput.setText("");
                    }
                }
            });

        }
    }



    @Override
    protected void onDestroy() {
        // super.onDestroy stays outside this try, so it runs even when one of the cleanup steps
        // throws, for example if the adapter was never created.
        try {
            // Setting "connected" to "not" is what the partner's listener treats as having left.
            // Removing Messages/<this user> deletes this user's copies of all conversations, along
            // with the receiver copies other users wrote there. A screen destroyed only to be made
            // again, as when the phone is turned, keeps the chat.
            if (!isChangingConfigurations()) {
                FirebaseDatabase.getInstance().getReference("Users").child(messageSenderId).child("connected").setValue("not");
                FirebaseDatabase.getInstance().getReference("Users").child(messageSenderId).child("status").setValue("available");
                FirebaseDatabase.getInstance().getReference("Messages").child(messageSenderId).removeValue();
            }
            // The listeners go with the screen, so they neither keep it alive nor fire for it.
            FirebaseDatabase.getInstance().getReference("Users").child(messageReceiverId).removeEventListener(partnerLeftListener);
            FirebaseDatabase.getInstance().getReference("Messages").child(messageReceiverId).removeEventListener(soundListener);
            adapter.stopListening();
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    /**
     * Holds both view sets of a message row: the unsuffixed views for the partner and the ones
     * ending in 1 for this user. messageSeen is looked up here but not touched in
     * onBindViewHolder.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        public TextView messageText, messageText1;
        public TextView messageTime, messageTime1, messageSeen;
        public RelativeLayout relativeLayout;
        ImageView postPic, postPic1;
        CircleProgressBar progress_circular, progress_circular1;

        public MessageViewHolder(View itemView) {
            super(itemView);

            messageText = itemView.findViewById(R.id.message_text);
            messageText1 = itemView.findViewById(R.id.message_text1);
            relativeLayout = itemView.findViewById(R.id.rLayout);
            messageTime = itemView.findViewById(R.id.message_time);
            messageTime1 = itemView.findViewById(R.id.message_time1);
            messageSeen = itemView.findViewById(R.id.seen);
            postPic = itemView.findViewById(R.id.postImage);
            postPic1 = itemView.findViewById(R.id.postImage1);
            progress_circular = itemView.findViewById(R.id.progress_circular);
            progress_circular1 = itemView.findViewById(R.id.progress_circular1);
        }

    }

    public void rateApp(){
        // The market scheme opens the store app's page for this package. If no installed app
        // handles it, the ActivityNotFoundException is caught and a toast is shown instead.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Invalid request", Toast.LENGTH_LONG).show();
        }
    }

    public void moreApps(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens a web store listing. The catch covers a device with no app able to view it.
        intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=example_developer"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Invalid request", Toast.LENGTH_LONG).show();

        }
    }

    public void pickImage() {
        Intent intent = new Intent();
        // Asks any content provider for one image through a chooser. The result returns to
        // onActivityResult under PICK_IMAGE_REQUEST.
        intent.setType("image/*");
        intent.putExtra("crop", "false");
        intent.putExtra("scale", true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick returns here and leaves any earlier selection unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            filePath = data.getData();
            try {
                // The full bitmap is decoded only to preview the pick inside the select button;
                // the upload itself uses filePath. If decoding throws IOException, imageSelected
                // is not set, and the send stays text-only.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
                btnImageSelect.setBackgroundResource(R.drawable.bkgd_transparent1);
                btnImageSelect.setImageBitmap(bitmap);
                btnCancelImage.setVisibility(View.VISIBLE);
                imageSelected = true;
                btnImageSelect.setTag(1);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void uploadImage(Bitmap pick) {

        // A random UUID names the file in Storage at SentPictures/<uid>/<uuid>.jpg. The same
        // string is sent as postimagetitle, which lets sendMessage accept a picture with no
        // caption.
        final String imageName = UUID.randomUUID().toString();
        StorageReference ref = FirebaseStorage.getInstance().getReference("SentPictures")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid() + "/"
                 + imageName
                        + ".jpg");
        // With no picked URI, nothing is uploaded and the tap has no effect.
        if (filePath != null) {
            UploadTask uploadTask = ref.putFile(filePath);

            uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                @Override
                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                    // Rethrowing the failure fails the chained task, so the complete listener
                    // below takes its else branch. On success, the chain fetches the file's
                    // download URL.
                    if (!task.isSuccessful()) {
                        throw task.getException();
                    }
                    return ref.getDownloadUrl();
                }
            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(@NonNull Task<Uri> task) {
                    if (task.isSuccessful()) {
                        Uri downloadUri = task.getResult();
                        String photoLink = downloadUri.toString();
                        System.out.println(photoLink);
                        // The message is written only after the download URL exists, so every
                        // picture message carries a URL the receiver can load.
                        sendMessage(imageName, photoLink);
                        btnCancelImage.setVisibility(View.GONE);
                        btnImageSelect.setBackgroundResource(android.R.color.transparent);

                        Bitmap sendImageIcon = BitmapFactory.decodeResource(getResources(), R.drawable.sendimage);
                        btnImageSelect.setImageBitmap(sendImageIcon);

                        imageSelected = false;
                        btnImageSelect.setTag(0);
                        // Re-enables the controls that onProgress disabled, only after the message
                        // has been handed to sendMessage.
                        fabMainMessaging.setEnabled(true);
                        messageInput.setEnabled(true);
                        btnImageSelect.setEnabled(true);
                        btnCancelImage.setEnabled(true);

                    } else {
                        // On failure, the circle is hidden and the controls are re-enabled so the
                        // user can retry. The picked image stays selected.
                        if (circleProgressBar.getVisibility() == View.VISIBLE) {
                            circleProgressBar.setVisibility(View.GONE);
                        }
                        fabMainMessaging.setEnabled(true);
                        messageInput.setEnabled(true);
                        btnImageSelect.setEnabled(true);
                        btnCancelImage.setEnabled(true);
                        Toast.makeText(HomeActivity.this, "Check Intenet Connection!", Toast.LENGTH_SHORT).show();
                    }
                }


            });

            uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {

                    circleProgressBar.setVisibility(View.VISIBLE);
                    fabMainMessaging.setEnabled(false);
                    messageInput.setEnabled(false);
                    btnImageSelect.setEnabled(false);
                    btnCancelImage.setEnabled(false);
                    // Percent of bytes sent, rounded. For example, 512000 of 2048000 bytes gives
                    // round(25.0) = 25.
                    int progress =
                            (int) Math.round(100.0 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount());
                    circleProgressBar.setProgress(progress);

                    // The circle goes at 100%, but the controls come back only once the download
                    // URL is fetched and the message sent, so a second tap cannot send it again.
                    if (progress >= 100) {
                        circleProgressBar.setVisibility(View.GONE);
                    }

                }
            });
        }

    }

}
