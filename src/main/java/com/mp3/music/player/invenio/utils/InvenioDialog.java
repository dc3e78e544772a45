/*
 * Shows an in-window dialog without a separate dialog window: it adds a clickable full-screen
 * background and an inflated dialog frame to the activity's main_frame RelativeLayout. The
 * constructor inflates a fixed-size or wrap-content layout, wires the close button, builds the
 * optional Cancel/OK buttons, title and body, and finally calls a protected hook that subclasses
 * override to fill the content placeholder. show() sizes the frame from the display metrics and
 * adds both views with scale and fade animations, either at once or after a delay. cancel() starts
 * the reverse animations, removes both views and tells the activity the dialog is no longer
 * showing. A runnable set through setDialogResultRunnable runs once, when the shrinking animation
 * ends.
 */
package com.mp3.music.player.invenio.utils;

import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mp3.music.player.invenio.HasAdvertisingActivity;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;

/**
 * Gives animated dialog with several size options, and title/body/button views
 */
public class InvenioDialog {

    /**
     * Equals the -2 of LayoutParams.WRAP_CONTENT; it selects the dynamic-size layout and a
     * content-driven height. Any other value selects the fixed-size layout and a percentage height
     * in show().
     */
    public static final int WRAP_CONTENT = -2;
    public static final int FULL_SIZE = 1;
    public static final int THREE_FOURTH_SIZE = 2;
    public static final int HALF_SIZE = 3;
    /**
     * Close button; null when the inflated layout has no R.id.close_dialog, and then no click
     * handler is attached.
     */
    protected View cancel;
    protected HasAdvertisingActivity activity;

    /**
     * Index 0 is the left (Cancel) button and index 1 the right (OK) button; stays null unless
     * resolveButtons got a non-null array, which makes resolveButtonListeners a no-op.
     */
    protected Button[] leftAndRightCustomButtons;
    protected int size;
    protected RingtoneApplication inst;
    protected View dialogFrame;
    /**
     * When true, show() returns false without displaying anything; this class itself never sets it
     * to true.
     */
    protected boolean initFailed = false;
    /**
     * Set by show() to the frame width in pixels chosen for the current size and orientation; it
     * is 0 before the first show().
     */
    protected int widthPixels;
    protected RelativeLayout dynamicViewPlaceHolder;
    protected DisplayMetrics dm;
    protected String LOG_TAG;
    private final long FADE_ANIMATION_DURATION = 600L;
    private final long SCALE_ANIMATION_DURATION = 400L;
    /**
     * Full-screen layer behind the frame; being clickable, it takes taps so they don't reach the
     * activity's views underneath while the dialog is up.
     */
    private LinearLayout dialogBackground;
    private Animation growOutAnimation;
    private Animation fadeOutAnimation;
    private RelativeLayout mainFrame;
    private Animation growInAnimation;
    private Animation fadeInAnimation;
    /**
     * Runs once, on the UI thread, after the shrink animation ends, and is cleared afterwards.
     */
    private Runnable invenioDialogResultRunnable = null;

    /**
     * Set this before cancel() for the runnable to run when the closing animation ends; since it
     * is cleared after running, a second cancel does not run it again.
     */
    public void setDialogResultRunnable(Runnable invenioDialogResultRunnable) {
        this.invenioDialogResultRunnable = invenioDialogResultRunnable;
    }

    /**
     * Interrim constructor.
     *
     * @param activity The HasAdvertisingActivity who holds this dialog
     * @param size     Desired size, using constants
     */
    public InvenioDialog(HasAdvertisingActivity activity, int size) {
        // Passes null buttons, title and body, so the header is hidden, no buttons appear and the
        // body is left for the subclass hook to fill.
        this(activity, null, null, null, size);
    }

    /**
     * Constructor for main dialog
     *
     * @param activity    The HasAdvertisingActivity which holds this
     * @param buttonNames Non-null to show the default OK/Cancel buttons
     * @param title       Dialog Title
     * @param bodyText    Dialog body text
     * @param size        Desired dialog size, using constants
     */
    public InvenioDialog(HasAdvertisingActivity activity, int[] buttonNames, String title, String bodyText, int size) {
        this.inst = RingtoneApplication.getApplicationInstance();
        this.activity = activity;
        this.size = size;

        this.dm = activity.getResources().getDisplayMetrics();


        // The activity layout must contain a RelativeLayout with id main_frame; the dialog views
        // are attached to it, and if it is missing, show() and cancel() fail on a null reference.
        this.mainFrame = (RelativeLayout) activity.findViewById(R.id.main_frame);
        this.dialogBackground = new LinearLayout(activity);
        this.dialogBackground.setClickable(true);
        LayoutInflater inflater = LayoutInflater.from(activity);
        int layoutId;
        if(size!= WRAP_CONTENT)
            layoutId = R.layout.invenio_dialog_fixed_size;
        else
            layoutId = R.layout.invenio_dialog_dynamic_size;
        // Inflated against mainFrame with attachToRoot false, so the frame gets layout params
        // suited to a RelativeLayout parent but is only added later, by show().
        this.dialogFrame = inflater.inflate(activity.getResources()
                .getLayout(layoutId), this.mainFrame, false);
        // setElevation exists only from Lollipop on; older devices show the frame without a
        // shadow.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            dialogFrame.setElevation(20f);
        this.dynamicViewPlaceHolder = this.dialogFrame
                .findViewById(R.id.dialog_data_view_holder);

        // Opening animation: scales from 0 to full size around the frame's centre (pivot 0.5, 0.5
        // relative to itself).
        this.growOutAnimation = new ScaleAnimation(0f, 1f, 0f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        this.growOutAnimation.setDuration(SCALE_ANIMATION_DURATION);
        this.fadeOutAnimation = new AlphaAnimation(0f, 1f);
        this.fadeOutAnimation.setDuration(FADE_ANIMATION_DURATION);
        // Closing animation, the reverse scale from full size to 0; its listener is what triggers
        // the result runnable.
        this.growInAnimation = new ScaleAnimation(1f, 0f, 1f, 0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        this.growInAnimation.setDuration(SCALE_ANIMATION_DURATION);
        this.growInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Posted through runOnUiThread and then nulled, so the runnable runs at most once
                // per setDialogResultRunnable call.
                if (invenioDialogResultRunnable != null) {
                    InvenioDialog.this.activity.runOnUiThread(invenioDialogResultRunnable);
                    invenioDialogResultRunnable = null;
                }
            }
        });
        this.fadeInAnimation = new AlphaAnimation(1f, 0f);
        this.fadeInAnimation.setDuration(FADE_ANIMATION_DURATION);
        // Uses the runtime class, so each subclass gets its own simple name as log tag.
        this.LOG_TAG = this.getClass().getSimpleName();

        cancel = this.dialogFrame.findViewById(R.id.close_dialog);
        if(cancel!=null)
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel();
                }
            });

        // Buttons, title and body are applied first; the subclass hook runs last. Because it runs
        // inside this constructor, an override executes before the subclass's own field
        // initializers and constructor body.
        resolveButtons(buttonNames);
        setTitle(title);
        setBodyText(bodyText);

        // The activity field has type HasAdvertisingActivity, so this resolves to the protected
        // hook at the end of the class, not the public View overload.
        inflateDynamicViewPlaceHolder(this.activity);
    }

    /**
     * Removes dialog from view with shrinking animation
     */
    public void cancel() {
        // Starts the shrink and fade on both views, then removes them from main_frame; the shrink
        // animation's listener is what fires the result runnable.
        this.dialogFrame.startAnimation(this.growInAnimation);
        this.dialogBackground.startAnimation(this.fadeInAnimation);

        this.mainFrame.removeView(this.dialogFrame);
        this.mainFrame.removeView(this.dialogBackground);

        // Any exception from the activity's dialog bookkeeping is caught and ignored, so it does
        // not escape cancel().
        try {
            this.activity.setDialogStateShowing(this, false);
        } catch (Exception e) {
            /*Not care if it wont go smoothly*/
        }
    }

    /**
     * Opens dialog with a delay
     *
     * @param millis Delay in ms
     */
    public void show(long millis) {
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);

        // Width strictly smaller than height counts as portrait; a square screen is treated as
        // landscape.
        final boolean isOrientationPortrait = this.dm.widthPixels < this.dm.heightPixels;

        int width;
        int height;

        // Fixed sizes are fractions of the screen. Example: a 1080x2340 portrait screen with
        // THREE_FOURTH_SIZE gives width (int)(1080*0.92)=993 and height (int)(2340*0.72)=1684.
        if(this.size!=WRAP_CONTENT) {
            switch (this.size) {
                case FULL_SIZE:
                    width = (int) (this.dm.widthPixels * .98);
                    height = (int) (this.dm.heightPixels * .95);
                    break;
                // default shares the THREE_FOURTH_SIZE branch, so any unknown size value gets the
                // three-quarter dimensions.
                default:
                case THREE_FOURTH_SIZE:
                    if (isOrientationPortrait) {
                        width = (int) (this.dm.widthPixels * .92);
                        height = (int) (this.dm.heightPixels * .72);
                    } else {
                        width = (int) (this.dm.widthPixels * .7);
                        height = (int) (this.dm.heightPixels * .94);
                    }
                    break;
                case HALF_SIZE:
                    if (isOrientationPortrait) {
                        width = (int) (this.dm.widthPixels * .92);
                        height = (int) (this.dm.heightPixels * .5);
                    } else {
                        width = (int) (this.dm.widthPixels * .7);
                        height = (int) (this.dm.heightPixels * .5);
                    }
                    break;
            }
        } else{
            // Wrap-content mode fixes only the width (92% in portrait, 66% in landscape) and lets
            // the height follow the content.
            if(isOrientationPortrait)
                width = (int) (this.dm.widthPixels * .92);
            else
                width = (int) (this.dm.widthPixels * .66);
            height= RelativeLayout.LayoutParams.WRAP_CONTENT;
        }

        this.widthPixels = width;

        final RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(
                width, height);

        // Centres the frame inside main_frame whatever its size.
        frameParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // A positive delay posts the attach on mainFrame's message queue; zero or a negative value
        // attaches at once. In both paths the background is added before the frame, so the frame
        // is drawn above it.
        if (millis > 0L) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    InvenioDialog.this.mainFrame.addView(
                            InvenioDialog.this.dialogBackground, params);
                    InvenioDialog.this.mainFrame.addView(
                            InvenioDialog.this.dialogFrame, frameParams);
                    InvenioDialog.this.dialogFrame
                            .startAnimation(InvenioDialog.this.growOutAnimation);
                    InvenioDialog.this.dialogBackground
                            .startAnimation(InvenioDialog.this.fadeOutAnimation);
                }
            };

            this.mainFrame.postDelayed(r, millis);
        } else {
            this.mainFrame.addView(this.dialogBackground, params);
            this.mainFrame.addView(this.dialogFrame, frameParams);
            this.dialogFrame.startAnimation(this.growOutAnimation);
            this.dialogBackground.startAnimation(this.fadeOutAnimation);
        }
    }

    /**
     * @return Boolean indicating dialog initialized or not
     */
    public boolean isInitialized() {
        return !initFailed;
    }

    /**
     * Shows dialog without delay, if it was initialized
     *
     * @return Boolean indicating success or failure
     */
    public boolean show() {
        // show(long) has no such check; only this overload refuses an uninitialized dialog.
        if (this.initFailed) {
            return false;
        }
        show(0L);

        return true;
    }

    /**
     * Finds view in dialog
     *
     * @param id Req id
     * @return View matching id
     */
    public View findViewById(int id) {
        // Searches only inside the dialog frame, not the rest of the activity's layout.
        return this.dialogFrame.findViewById(id);
    }

    /**
     * Overridable back-press handler, closes the dialog
     */
    public void onBackPressed() {
        // Default back handling closes the dialog with the same animation as the close button.
        cancel();
    }

    /**
     * Sets body text of dialog
     *
     * @param bodyText Body text
     */
    public void setBodyText(String bodyText) {
        // Null leaves the placeholder untouched. The text is parsed as HTML, and
        // LinkMovementMethod makes any links in it clickable.
        if (bodyText != null) {
            Spanned message = Html.fromHtml(bodyText);
            TextView tv = new TextView(this.activity);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setText(message);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tv.setTextColor(ContextCompat.getColor(this.activity, R.color.black));

            ScrollView scrollView = null;

            // Over 400 characters the text goes into a ScrollView and uses FrameLayout params, the
            // type a ScrollView child takes; a 401-character body scrolls, while a 400-character
            // one is added directly.
            if (bodyText.length() > 400) {
                scrollView = new ScrollView(this.activity);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Margins in LayoutParams are raw pixels, so this indent is 50 px on every screen
                // density.
                lp.leftMargin = 50;
                tv.setLayoutParams(lp);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                scrollView.addView(tv);
            }

            // Short text is added straight into the RelativeLayout placeholder, so its params must
            // be RelativeLayout params.
            if (scrollView == null) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.leftMargin = 50;
                tv.setLayoutParams(lp);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                this.dynamicViewPlaceHolder.addView(tv);
            } else {
                this.dynamicViewPlaceHolder.addView(scrollView);
            }

            // The placeholder is made visible since the layout may start with it hidden.
            this.dynamicViewPlaceHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * @param title Used to set the header text of the dialog.
     */
    public void setTitle(String title) {
        // A null title hides the whole header container (R.id.dialog_title) if the layout has one.
        if (title != null) {
            final TextView titleText = this.dialogFrame
                    .findViewById(R.id.dialog_title_text);
            titleText.setTypeface(null, Typeface.BOLD);
            // getTextSize returns pixels, so this adds 4 px to the current size, e.g. 42 px
            // becomes 46 px; each further setTitle call grows it by another 4 px.
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    (titleText.getTextSize()) + 4);
            titleText.setText(title);
            titleText.setVisibility(View.VISIBLE);
            titleText.setTextColor(ContextCompat.getColor(this.activity, R.color.black));
        } else {
            if (this.dialogFrame != null) {
                final RelativeLayout header = this.dialogFrame.findViewById(R.id.dialog_title);
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Only whether buttonNames is null matters; its contents are ignored, and the labels are
     * always Cancel (left) and OK (right) in the app's accent color. The layout must contain
     * R.id.videobuttonslayout and both button ids.
     */
    public void resolveButtons(int[] buttonNames) {
        if (buttonNames != null) {
            this.leftAndRightCustomButtons = new Button[2];
            this.leftAndRightCustomButtons[0] = this.dialogFrame.findViewById(R.id.left_dialog_button);

            this.leftAndRightCustomButtons[1] = this.dialogFrame.findViewById(R.id.right_dialog_button);
            RelativeLayout r = this.dialogFrame.findViewById(R.id.videobuttonslayout);
            r.setVisibility(View.VISIBLE);
            this.leftAndRightCustomButtons[1].setText(inst.getCustomString(R.string.button_ok));
            this.leftAndRightCustomButtons[0].setText(inst.getCustomString(R.string.button_cancel));
            this.leftAndRightCustomButtons[0].setTextColor(RingtoneApplication.getApplicationInstance().getColorScheme().getAccentColor());
            this.leftAndRightCustomButtons[1].setTextColor(RingtoneApplication.getApplicationInstance().getColorScheme().getAccentColor());
        }
    }

    /**
     * Call after resolveButtons with a non-null array. A null first listener makes the left button
     * close the dialog; a null second listener leaves the right button without any handler.
     */
    public void resolveButtonListeners(View.OnClickListener firstListener,
                                       View.OnClickListener secondListener) {
        if (this.leftAndRightCustomButtons != null) {
            if (firstListener != null) {
                this.leftAndRightCustomButtons[0]
                        .setOnClickListener(firstListener);
            } else {
                this.leftAndRightCustomButtons[0]
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cancel();
                            }
                        });
            }

            if (secondListener != null) {
                this.leftAndRightCustomButtons[1]
                        .setOnClickListener(secondListener);
            }
        }
    }

    /**
     * Replaces everything in the placeholder with the given view, including any body text added
     * earlier by setBodyText.
     */
    public void inflateDynamicViewPlaceHolder(View view)
            throws IllegalStateException {
        if (this.dynamicViewPlaceHolder.getChildCount() > 0) {
            this.dynamicViewPlaceHolder.removeAllViews();
        }

        this.dynamicViewPlaceHolder.addView(view);

        // Only GONE is switched to VISIBLE; a placeholder set to INVISIBLE stays invisible.
        if (this.dynamicViewPlaceHolder.getVisibility() == View.GONE) {
            this.dynamicViewPlaceHolder.setVisibility(View.VISIBLE);
        }
    }

    public RelativeLayout getViewHolder() {
        return this.dynamicViewPlaceHolder;
    }

    /**
     * Empty hook called as the constructor's last step; subclasses override it to put their own
     * content in the placeholder.
     */
    protected void inflateDynamicViewPlaceHolder(HasAdvertisingActivity activity) {

    }

}
