/*
 * Shows a finished booking's receipt and lets the rider rate the driver with one to five stars and
 * an optional comment. init wires the listeners and starts the server requests for the rating, the
 * driver info (followed by an avatar-hash request when driver pictures are enabled) and the fare
 * receipt. Their outcomes are kept in four LOADING/SUCCESS/FAIL status fields plus the parsed data
 * fields. Each status setter calls refresh only on a change. refresh rebuilds the date, price,
 * currency, stars, comment and driver views from those shared fields. It slides the loading
 * overlay away once hasLoadingCompleted finds no request pending. init and refresh rely on the
 * views that fetchViews stores.
 */
package com.cyridor.app.base.dialog;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.nirhart.parallaxscroll.views.ParallaxScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.cyridor.app.adapter.ReceiptRecyclerAdapter;
import com.cyridor.app.adapter.WrappingLinearLayoutManager;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.managers.MyJobsTracker;
import com.cyridor.common.data.CommonJSONMapper;
import com.cyridor.common.data.job.fare.Fare;
import com.cyridor.common.data.job.fare.FareReceipt;
import com.cyridor.datatypes.RideFare;
import com.cyridor.devicetracker.datatypes.ClientJob;
import com.cyridor.devicetracker.datatypes.JobRating;
import com.cyridor.devicetracker.datatypes.PubDriverInfo;
import com.cyridor.unicab.app.R;
import com.cyridor.util.PriceFormatter;
import com.cyridor.util.TimeFormatter;
import com.cyridor.web.JSONResponseListener;

import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BookingReceiptRateDialog extends CustomAlertDialog {

    /**
     * Sent as the order ID of the email-receipt request; init likewise asks loadReceiptData for
     * order 0.
     */
    private static final long UNUSED_ORDER_ID = 0;

    CyriDorAppBase mApp;
    ClientJob mJob;

    /**
     * Becomes true when OK submits a rating or when a loaded rating is nonzero; after that, star
     * taps are ignored and OK only closes the dialog.
     */
    boolean mRatingSet;
    boolean mHasTouched;
    /**
     * Rating parsed from the server, null until getRating succeeds; refresh reads its rating and
     * comment for the "you rated" / "please rate" texts.
     */
    JobRating mJobRating;
    PubDriverInfo mPubDriverInfo;
    FareReceipt mFareReceipt;
    /**
     * Appended to the avatar base URL to form the picture address; null until the avatar-hash
     * request succeeds.
     */
    String mAvatarHash;

    /**
     * 0 means no star chosen, otherwise 1 to 5; refresh fills that many stars from the left.
     */
    int mSelectedStar = 0;

    // Selects the rating matching the tapped star
    View.OnClickListener mStarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A submitted or loaded rating is final, so taps no longer change the stars.
            if (mRatingSet) {
                return;
            }

            // Button n stands for n + 1 stars, e.g. tapping mStarButton2 selects 3; any other view
            // leaves the value as it was.
            if (v == mStarButton0) {
                mSelectedStar = 1;
            } else if (v == mStarButton1) {
                mSelectedStar = 2;
            } else if (v == mStarButton2) {
                mSelectedStar = 3;
            } else if (v == mStarButton3) {
                mSelectedStar = 4;
            } else if (v == mStarButton4) {
                mSelectedStar = 5;
            }

            // Repaints the stars for the new selection.
            refresh();
        }
    };

    // Views
    ParallaxScrollView mScrollView;
    View mLoadingView;
    private ProgressBar mLoadingProgressBar;

    private View mDriverView;
    ImageView mDriverPictureImageView;
    private TextView mDriverNameTextView;

    /**
     * The five star buttons from left to right; refresh paints them and mStarClickListener tells
     * them apart by identity.
     */
    ImageView mStarButton0, mStarButton1, mStarButton2, mStarButton3, mStarButton4;
    EditText mCommentEditText;
    CardView mCommentCardView;
    /**
     * Read-only comment view that replaces mCommentCardView once a comment is submitted or loaded.
     */
    View mUneditableCommentView;

    private TextView mUneditableCommentTextView;
    private TextView mPleaseRateTextView;
    private TextView mYouRatedTextView;
    private TextView mDateTextView;
    private Button mOKButton;
    private Button mEmailReceiptButton;
    private LinearLayout mRatingLinearLayout;
    private TextView mLoadRatingFailedTextView;

    private View mTotalPriceView;
    private TextView mTotalPriceTextView;
    private TextView mTotalPriceCurrencyTextView;
    /**
     * Created in the constructor and bound to that thread's looper; setFareReceipt posts its view
     * updates through it.
     */
    private Handler mHandler;

    private View mReceiptView;
    private RecyclerView mReceiptRecyclerView;

    // Adapters
    ReceiptRecyclerAdapter mReceiptRecyclerAdapter;

    private WrappingLinearLayoutManager mLinearLayoutManager;

    private SimpleDateFormat mSimpleDateFormat;

    /**
     * Set on the first refresh that finds loading complete, so the slide-out animation starts only
     * once although refresh runs many times.
     */
    private boolean mHidingLoadingScreen;

    /**
     * Set when the driver picture request is issued, so later refreshes do not request it again.
     */
    private boolean mLoadedDriverPicture;

    /**
     * All four statuses start as LOADING and are moved on by the request callbacks;
     * hasLoadingCompleted combines them.
     */
    private BookingReceiptRateDialog.RatingStatus mRatingStatus = BookingReceiptRateDialog.RatingStatus.LOADING;
    private BookingReceiptRateDialog.DriverStatus mDriverStatus = BookingReceiptRateDialog.DriverStatus.LOADING;
    private BookingReceiptRateDialog.DriverImageStatus mDriverImageStatus = BookingReceiptRateDialog.DriverImageStatus.LOADING;
    private BookingReceiptRateDialog.ReceiptDataStatus mReceiptDataStatus = BookingReceiptRateDialog.ReceiptDataStatus.LOADING;

    ObjectAnimator mScrollAnimator;



    /**
     * Outcome of the rating request; FAIL also covers a response that does not parse or is not
     * valid.
     */
    enum RatingStatus {
        LOADING,
        SUCCESS,
        FAIL
    }

    /**
     * Outcome of the driver info request; FAIL also covers a response that does not parse.
     */
    enum DriverStatus {
        LOADING,
        SUCCESS,
        FAIL
    }

    /**
     * Outcome of the avatar-hash request; set to SUCCESS directly when driver pictures are
     * disabled, so it never blocks loading.
     */
    enum DriverImageStatus {
        LOADING,
        SUCCESS,
        FAIL
    }

    /**
     * Outcome of the fare receipt request; FAIL when the response does not parse or parses to
     * null.
     */
    enum ReceiptDataStatus {
        LOADING,
        SUCCESS,
        FAIL
    }

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so receipt updates
     * posted later run on that thread.
     */
    public BookingReceiptRateDialog(CyriDorAppBase app, FragmentActivity activity, ClientJob job) {
        super(app, activity, R.layout.alert_dialog_booking_receipt_rate);
        mApp = app;
        mJob = job;
        mHandler = new Handler();
    }

    /**
     * Stores the status and repaints only when it changes, so a repeated report of the same
     * outcome does not redo refresh.
     */
    public void setRatingStatus(BookingReceiptRateDialog.RatingStatus status) {
        if (mRatingStatus != status) {
            mRatingStatus = status;
            refresh();
        }


    }

    /**
     * Same change-only rule as setRatingStatus, for the driver info outcome.
     */
    public void setDriverStatus(BookingReceiptRateDialog.DriverStatus status) {
        if (mDriverStatus != status) {
            mDriverStatus = status;
            refresh();
        }

    }

    /**
     * Same change-only rule, for the driver picture outcome.
     */
    public void setDriverImageStatus(BookingReceiptRateDialog.DriverImageStatus status) {
        if (mDriverImageStatus != status) {
            mDriverImageStatus = status;
            refresh();
        }

    }

    /**
     * Same change-only rule, for the fare receipt outcome.
     */
    public void setReceiptDataStatus(BookingReceiptRateDialog.ReceiptDataStatus status) {
        if (mReceiptDataStatus != status) {
            mReceiptDataStatus = status;
            refresh();
        }

    }

    /**
     * Empty; callbacks arriving after dismissal still update fields, but refresh does nothing
     * while the dialog is not showing.
     */
    @Override
    protected void onDismiss() {

    }

    @Override
    protected void onCancel() {

    }

    /**
     * Looks up every view in the inflated alert_dialog_booking_receipt_rate layout and keeps it in
     * a field for init and refresh.
     */
    @Override
    protected void fetchViews(View v) {

        mLoadingView                = v.findViewById(R.id.alert_dialog_booking_receipt_rate_view_loading);
        mLoadingProgressBar         = (ProgressBar) v.findViewById(R.id.alert_dialog_booking_receipt_rate_progress_bar_loading);
        mScrollView                 = (ParallaxScrollView) v.findViewById(R.id.alert_dialog_booking_receipt_rate_parallax_scroll_view);
        mLoadRatingFailedTextView   = (TextView) v.findViewById(R.id.alert_dialog_booking_receipt_rate_text_view_load_rate_failed);
        mRatingLinearLayout         = (LinearLayout) v.findViewById(R.id.alert_dialog_booking_receipt_rate_linear_layout_rating);
        mYouRatedTextView           = (TextView) v.findViewById(R.id.alert_dialog_booking_receipt_rate_text_view_you_rated);
        mPleaseRateTextView         = (TextView) v.findViewById(R.id.alert_dialog_booking_receipt_rate_text_view_please_rate);
        mDateTextView               = (TextView) v.findViewById(R.id.alert_dialog_booking_receipt_rate_text_view_date);

        mDriverView                 = v.findViewById(R.id.alert_dialog_booking_receipt_rate_view_driver);
        mDriverPictureImageView     = (ImageView) v.findViewById(R.id.alert_dialog_booking_receipt_rate_image_view_driver_picture);
        mDriverNameTextView         = (TextView) v.findViewById(R.id.alert_dialog_booking_receipt_rate_text_view_driver_name);

        mTotalPriceTextView         = (TextView) v.findViewById(R.id.alert_dialog_booking_receipt_rate_text_view_total_price);
        mTotalPriceCurrencyTextView = (TextView) v.findViewById(R.id.alert_dialog_booking_receipt_rate_text_view_total_price_currency);

        mStarButton0 = (ImageView) v.findViewById(R.id.starButton0);
        mStarButton1 = (ImageView) v.findViewById(R.id.starButton1);
        mStarButton2 = (ImageView) v.findViewById(R.id.starButton2);
        mStarButton3 = (ImageView) v.findViewById(R.id.starButton3);
        mStarButton4 = (ImageView) v.findViewById(R.id.starButton4);
        mCommentEditText            = (EditText) v.findViewById(R.id.alert_dialog_booking_receipt_rate_edittext_comment);
        mEmailReceiptButton         = (Button) v.findViewById(R.id.alert_dialog_booking_receipt_rate_button_email_receipt);
        mOKButton                   = (Button) v.findViewById(R.id.alert_dialog_booking_receipt_rate_button_back);
        mCommentCardView            = (CardView) v.findViewById(R.id.alert_dialog_booking_receipt_rate_cardview_comment);

        mUneditableCommentView      = v.findViewById(R.id.alert_dialog_booking_receipt_rate_view_uneditable_comment);
        mUneditableCommentTextView  = (TextView) v.findViewById(R.id.alert_dialog_booking_receipt_rate_textview_uneditable_comment);

        mTotalPriceView             = v.findViewById(R.id.alert_dialog_booking_receipt_rate_view_total_price);

        mReceiptView                = v.findViewById(R.id.alert_dialog_booking_receipt_rate_view_receipt);
        mReceiptRecyclerView        = (RecyclerView) v.findViewById(R.id.alert_dialog_booking_receipt_rate_recycler_view_receipt);
    }

    /**
     * Attaches the listeners, starts the rating, driver and receipt requests, sets up the receipt
     * list and the date format, then runs a first refresh that still shows the loading overlay.
     */
    @Override
    protected void init() {

        mScrollView.setSmoothScrollingEnabled(true);

        // Records a button press on the scroll view and returns false, so the scroll view still
        // handles the event itself.
        mScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_BUTTON_PRESS:
                        mHasTouched = true;
                        break;
                }


                return false;
            }
        });

        // Shows a modal, indeterminate, non-cancelable progress dialog and asks the server to
        // email the receipt; either outcome shows a toast, closes the progress dialog and logs an
        // EmailReceipt event with a Success attribute.
        mEmailReceiptButton.setOnClickListener(new View.OnClickListener() {
            // Kept in the listener so the nested response callbacks can close it.
            private ProgressDialog progressDialog;

            @Override
            public void onClick(View v) {

                progressDialog = ProgressDialog.show(getActivity(), null, getActivity().getString(R.string.Sending_email), true, false);

                mApp.getBookerManager().postRequestEmailReceipt(mJob.mId, UNUSED_ORDER_ID, new JSONResponseListener() {
                    @Override
                    public void handleSuccess(String s, Object o, JSONObject jsonObject) {
                        Toast.makeText(getActivity(), R.string.Email_sent, Toast.LENGTH_SHORT).show();
                        dismissDialog();
                        Answers.getInstance().logCustom(new CustomEvent("EmailReceipt").putCustomAttribute("Success", Boolean.toString(true)));
                    }

                    @Override
                    public int handleFailure(String s, Object o, int i) {
                        Toast.makeText(getActivity(), R.string.Could_not_send_email, Toast.LENGTH_SHORT).show();
                        dismissDialog();
                        Answers.getInstance().logCustom(new CustomEvent("EmailReceipt").putCustomAttribute("Success", Boolean.toString(false)));
                        return 0;
                    }

                    // The null check and reset mean a second call does nothing once the progress
                    // dialog is closed.
                    private void dismissDialog() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                });
            }
        });

        // All five stars share one listener, which works out the rating from the view it receives.
        for (ImageView star : new ImageView[] {mStarButton0, mStarButton1, mStarButton2, mStarButton3, mStarButton4}) {
            star.setOnClickListener(mStarClickListener);
        }

        // With a rating already set, OK closes the dialog; with a star chosen, it submits; with no
        // star chosen, it does nothing.
        mOKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRatingSet) {
                    dismiss();
                } else if (mSelectedStar != 0) {
                    String comment = mCommentEditText.getText().toString();

                    // Locked before the response arrives, so further star taps are ignored and the
                    // next OK tap closes the dialog even if the send fails.
                    mRatingSet = true;
                    // The server keeps the rating; a failed send is told by a toast.
                    mApp.getBookerManager().postRating(mJob.mId, mSelectedStar, comment, new JSONResponseListener() {
                        @Override
                        public void handleSuccess(String s, Object o, JSONObject jsonObject) {
                        }

                        @Override
                        public int handleFailure(String s, Object o, int i) {
                            Log.e(BookingReceiptRateDialog.class.getName(), "Failed to send rating for job with ID " + mJob.mId);
                            Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_SHORT).show();
                            return 0;
                        }
                    });

                    // Only a non-empty comment is copied into the read-only view; the refresh
                    // below also hides the editable card, because mRatingSet is now true.
                    if (comment.length() > 0) {
                        mUneditableCommentTextView.setText(comment);
                        mUneditableCommentView.setVisibility(View.VISIBLE);
                        mCommentCardView.setVisibility(View.GONE);
                    }

                    refresh();
                    mHasTouched = false;
                }
            }
        });

        // Parses the response into a JobRating. An invalid one gives FAIL. A valid one with rating
        // 0 counts as not yet rated and leaves the stars editable. Any other value locks the
        // rating and preselects its stars.
        mApp.getBookerManager().getRating(mJob.mId, new JSONResponseListener() {
            @Override
            public void handleSuccess(String s, Object o, JSONObject jsonObject) {
                try {
                    JobRating rating = CommonJSONMapper.get().readValue(jsonObject.toString(), JobRating.class);
                    mJobRating = rating;
                    RatingStatus ratingStatus = RatingStatus.SUCCESS;

                    if (!rating.isValid()) {
                        ratingStatus = RatingStatus.FAIL;
                    } else if (rating.rating != 0) {
                        mRatingSet   = true;
                        // The cast truncates, e.g. 4.0 gives 4 stars and 3.7 gives 3.
                        mSelectedStar  = (int) rating.rating;
                    }

                    // A loaded non-empty comment is shown read-only whether or not the rating was
                    // valid.
                    if (rating.comment != null && rating.comment.length() > 0) {
                        mUneditableCommentTextView.setText(rating.comment);
                        mUneditableCommentView.setVisibility(View.VISIBLE);
                        mCommentCardView.setVisibility(View.GONE);
                    }

                    // Moving off LOADING triggers a refresh that shows either the stars or the
                    // load-failed text.
                    setRatingStatus(ratingStatus);
                } catch (IOException e) {
                    Log.e(BookingReceiptRateDialog.class.getName(), "Failed to get job rating for job with ID" + mJob.mId);
                    setRatingStatus(RatingStatus.FAIL);
                }
            }

            @Override
            public int handleFailure(String s, Object o, int i) {
                setRatingStatus(RatingStatus.FAIL);
                return 0;
            }
        });

        // Parses the driver info. When driver pictures are enabled, it chains the avatar-hash
        // request and leaves the picture status LOADING until that answers. Otherwise it marks the
        // picture SUCCESS at once.
        mApp.getBookerManager().getDriver(mJob.mId, new JSONResponseListener(){
            @Override
            public void handleSuccess(String uri, Object tag, JSONObject responseJson) {
                try {
                    PubDriverInfo driverInfo = CommonJSONMapper.get().readValue(responseJson.toString(), PubDriverInfo.class);
                    mPubDriverInfo = driverInfo;
                    DriverStatus driverStatus = DriverStatus.SUCCESS;
                    DriverImageStatus driverImageStatus = DriverImageStatus.LOADING;

                    if (CyriDorAppSettings.driverPicturesEnabled) {
                        mApp.getBookerManager().getDriverAvatarHash(mJob.mId, new JSONResponseListener() {
                            @Override
                            public void handleSuccess(String uri2, Object tag2, JSONObject responseJson2) {
                                // optString gives an empty string when "hash" is missing; refresh
                                // then skips the picture because of its length check.
                                mAvatarHash = responseJson2.optString("hash");
                                setDriverImageStatus(DriverImageStatus.SUCCESS);
                            }

                            @Override
                            public int handleFailure(String uri2, Object tag2, int statusCode2) {
                                Log.e(BookingReceiptRateDialog.class.getName(), "Failed to get driver info for job with job ID" + mJob.mId + " StatusCode" + statusCode2);
                                setDriverImageStatus(DriverImageStatus.FAIL);
                                return 0;
                            }
                        });
                    } else {
                        driverImageStatus = DriverImageStatus.SUCCESS; // Since images not enabled.
                    }

                    // With pictures enabled this re-sets LOADING, which changes nothing; the
                    // avatar callback moves it on later.
                    setDriverImageStatus(driverImageStatus);
                    setDriverStatus(driverStatus);
                } catch (IOException e) {
                    Log.e(BookingReceiptRateDialog.class.getName(), "Failed to get driver info for job with job ID" + mJob.mId);
                    setDriverStatus(DriverStatus.FAIL);
                    setDriverImageStatus(DriverImageStatus.FAIL);
                }
            }

            @Override
            public int handleFailure(String uri, Object tag, int statusCode) {
                Log.e(BookingReceiptRateDialog.class.getName(), "Failed to get driver info for job with job ID" + mJob.mId + " StatusCode" + statusCode);
                // The picture status fails too, because no avatar request follows a failed driver
                // request.
                setDriverStatus(DriverStatus.FAIL);
                setDriverImageStatus(DriverImageStatus.FAIL);
                return 0;
            }
        });

        // Requests this job's receipt with order ID 0; the result reaches setReceiptDataStatus and
        // setFareReceipt.
        loadReceiptData(mJob.mId, 0);

        // Setup adapters
        mReceiptRecyclerAdapter = new ReceiptRecyclerAdapter(getActivity(), false);

        mLinearLayoutManager = new WrappingLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        mReceiptRecyclerView.setAdapter(mReceiptRecyclerAdapter);
        mReceiptRecyclerView.setLayoutManager(mLinearLayoutManager);

        // Full month name, day and four-digit year in the default locale; refresh appends the time
        // of day.
        mSimpleDateFormat = new SimpleDateFormat("MMMM d, yyyy");

        // First paint; all statuses are usually still LOADING here, so the overlay stays.
        refresh();
    }

    /**
     * Does nothing unless the dialog is showing. Otherwise it recomputes every displayed value
     * from the job and the loaded fields, so it can be called after any change.
     */
    public void refresh() {
        if (getDialog().isShowing()) {
            ClientJob job = mJob;
            long time = 0;
            int timeZoneOffset = 0;
            // The tracked job, when present, supplies the time zone offset; otherwise 0 is used.
            final MyJobsTracker myJobsTracker = mApp.getBookerManager().getMyJobsTracker();
            final MyJobsTracker.StampedJob stampedJob = myJobsTracker.getStampedJob(mJob.mId);

            if (stampedJob != null) {
                timeZoneOffset = stampedJob.mTimeZoneOffset;
            }

            // Uses the first nonzero of pickup, scheduled, started and closed time, e.g. a job
            // never picked up but scheduled shows its scheduled time; all zero hides the date.
            if (job.mStateTimes.mTimePickedUp != 0) {
                time = job.mStateTimes.mTimePickedUp;
            } else if (job.mScheduledWhen != 0) {
                time = job.mScheduledWhen;
            } else if (job.mStateTimes.mTimeStarted != 0) {
                time = job.mStateTimes.mTimeStarted;
            } else if (job.mStateTimes.mClosed != 0) {
                time = job.mStateTimes.mClosed;
            }

            if (time != 0) {
                mDateTextView.setVisibility(View.VISIBLE);
                // The date comes from the offset-adjusted time through mSimpleDateFormat, and the
                // time of day from TimeFormatter.
                mDateTextView.setText(mSimpleDateFormat.format(new Date(TimeFormatter.getActualDate(time, timeZoneOffset))) + " " + TimeFormatter.jobWhenStringTime(time, timeZoneOffset));
            } else {
                mDateTextView.setVisibility(View.GONE);
            }

            RideFare rideFare = null;

            // Prices are not taken from jobs with account source 19
            boolean getRideFare = job.mAccount.mSource != 19;

            try {
                // A fare that fails to parse is only logged and leaves rideFare null, as does a job without a fare.
                rideFare = job.getExtra().getJsonFare().length() == 0 ? null : CommonJSONMapper.get().readValue(job.getExtra().getJsonFare().toString(), RideFare.class);
            } catch (IOException e) {
                Log.i(BookingReceiptRateDialog.class.getName(), "Failed to get fare for job with ID " + job.mId);
            }

            // Price in thousandths. Later sources override it in the order ride fare, then paid
            // price, then receipt total.
            long receiptPrice = 0;
            String receiptCurrency = "";
            boolean isEstimate = false;

            if (rideFare != null && getRideFare) {
                // A fare of type 0 is an estimate and gets a "~ " prefix below.
                isEstimate = rideFare.mType == 0;
                // Scales the fare to an integer in thousandths, e.g. 12.5 becomes 12500; the %
                // 1000 test below reads that scale.
                receiptPrice = (long)(rideFare.mPrice * 1000.0f);
                receiptCurrency = rideFare.mCurrency;
            }

            // A positive paid price replaces the fare price and is never an estimate; the currency
            // still comes from the fare when there is one.
            if (job.mAccount.mPricePaid > 0 && getRideFare) {
                receiptPrice = (long)job.mAccount.mPricePaid;
                isEstimate = false;

                if (rideFare != null) {
                    receiptCurrency = rideFare.mCurrency;
                }
            }

            // A loaded receipt wins when its summed total is positive, and its currency only when
            // non-empty; a zero total keeps the earlier price.
            if (mReceiptDataStatus == ReceiptDataStatus.SUCCESS && mFareReceipt != null && mFareReceipt.fare != null && mFareReceipt.fare.comps != null) {
                Fare sumFare = Fare.getSum(mFareReceipt.fare);
                long receiptTotal = sumFare.tot;

                if (receiptTotal > 0) {
                    receiptPrice = receiptTotal;

                    if (mFareReceipt.fare.currency != null && mFareReceipt.fare.currency.length() > 0) {
                        receiptCurrency = mFareReceipt.fare.currency;
                    }
                }
            }

            String receiptDisplayPrice;

            // A remainder of at least 10 thousandths goes to formatAmount, anything else to
            // formatAmountToDecimal, e.g. 12500 → formatAmount, while 12000 and 12005 →
            // formatAmountToDecimal.
            if (receiptPrice % 1000 >= 10) {
                receiptDisplayPrice = PriceFormatter.formatAmount(receiptPrice);
            } else {
                receiptDisplayPrice = PriceFormatter.formatAmountToDecimal(receiptPrice);
            }

            // A zero or negative price hides the whole price block.
            boolean hasTotalPrice = receiptPrice > 0;
            boolean appendCurrencyInline = false;

            // Each rule is code, display text and placement. The empty code matches a missing
            // currency and shows the localized price label in its own view below.
            String[][] currencyRules = new String[][] {
                    {"USD", "$", "prefix"},
                    {"SEK", " kr", "suffix"},
                    {"", mApp.getString(R.string.price), "below"}
            };

            String currencyMethod = null;
            boolean hasCurrencyDetails = false;

            // Replace the currency code by its display text and placement
            if (receiptCurrency == null) {
                receiptCurrency = ""; // A ride fare without a currency counts as no currency code.
            }
            // Matching ignores case and stops at the first rule. A code matching no rule, e.g.
            // "EUR", keeps its raw text with no placement, so it appears in the separate currency
            // view.
            if (receiptCurrency != null) {
                for (String[] rule : currencyRules) {
                    if (receiptCurrency.equalsIgnoreCase(rule[0])) {
                        receiptCurrency = rule[1];
                        currencyMethod = rule[2];
                        hasCurrencyDetails = true;
                        break;
                    }
                }
            }

            // For example, "usd" with 12500 puts "$" before the formatted amount and "SEK" appends
            // " kr"; in both cases the separate currency view is hidden.
            if (hasCurrencyDetails && currencyMethod != null && receiptCurrency != null) {
                if (currencyMethod.equalsIgnoreCase("prefix")) {
                    receiptDisplayPrice = receiptCurrency + receiptDisplayPrice;
                    appendCurrencyInline = true;
                } else if (currencyMethod.equalsIgnoreCase("suffix")) {
                    receiptDisplayPrice = receiptDisplayPrice + receiptCurrency;
                    appendCurrencyInline = true;
                } else if (currencyMethod.equalsIgnoreCase("below")) {
                    // Currency is shown in its own view below the price
                }
            }

            // Added after the currency, giving e.g. "~ $" followed by the amount.
            if (isEstimate) {
                receiptDisplayPrice = "~ " + receiptDisplayPrice;
            }

            mTotalPriceTextView.setText(receiptDisplayPrice);
            mTotalPriceCurrencyTextView.setText(receiptCurrency);

            mTotalPriceView                 .setVisibility(hasTotalPrice ? View.VISIBLE : View.GONE);
            mTotalPriceTextView             .setVisibility(hasTotalPrice && receiptDisplayPrice != null && receiptDisplayPrice.length() > 0 ? View.VISIBLE : View.GONE);
            // The separate currency view shows only when the currency was not placed inline.
            mTotalPriceCurrencyTextView     .setVisibility(hasTotalPrice && !appendCurrencyInline && receiptDisplayPrice != null && receiptDisplayPrice.length() > 0 ? View.VISIBLE : View.GONE);

            // Once every request is done, the overlay slides up by its own height over 500 ms and
            // is then set to GONE. Posting it lets the view be measured first, so getHeight is
            // known.
            if (hasLoadingCompleted() && !mHidingLoadingScreen) {
                mHidingLoadingScreen = true;

                mLoadingView.post(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingView.animate()
                                .translationY(-mLoadingView.getHeight())

                                .setDuration(500)
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLoadingView.setVisibility(View.GONE);
                                    }
                                })
                                .start();
                    }
                });
            }

            // Rating
            mYouRatedTextView.setVisibility(mJobRating == null || mJobRating.rating == 0 ? View.GONE : View.VISIBLE);
            // Only a loaded nonzero rating shows "you rated"; a rating submitted in this dialog
            // does not change mJobRating, so the texts stay as they were.
            mPleaseRateTextView.setVisibility(mJobRating != null && mJobRating.rating != 0 ? View.GONE : View.VISIBLE);

            // Once the rating is set, the read-only comment is the one confirmed with OK or loaded.
            if (mJobRating != null && !mRatingSet) {
                mUneditableCommentTextView.setText(mJobRating.comment);
            }

            // Both are hidden first; INVISIBLE keeps their space, and while loading neither is
            // shown.
            mRatingLinearLayout.setVisibility(View.INVISIBLE);
            mLoadRatingFailedTextView.setVisibility(View.INVISIBLE);

            switch (mRatingStatus) {
                case FAIL:
                    mLoadRatingFailedTextView.setVisibility(View.VISIBLE);
                    break;
                case SUCCESS:
                    mRatingLinearLayout.setVisibility(View.VISIBLE);
                    break;
            }

            // The name is the first name plus " " and the last name when one is present; an empty
            // result hides the driver view.
            if (mPubDriverInfo != null) {
                String name = mPubDriverInfo.mFirstName + ((mPubDriverInfo.mLastName != null && mPubDriverInfo.mLastName.length() > 0)
                        ? (" " + mPubDriverInfo.mLastName)
                        : "");

                mDriverView.setVisibility(name.length() == 0 ? View.GONE : View.VISIBLE);

                if (name.length() != 0) {
                    mDriverNameTextView.setText(name);
                }

                // The picture is requested once, only with pictures enabled and a non-empty hash,
                // from the base URL plus the hash, cached in memory and with no delay.
                if (mAvatarHash != null && mAvatarHash.length() > 0 && CyriDorAppSettings.driverPicturesEnabled && !mLoadedDriverPicture) {
                    mLoadedDriverPicture = true;
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .delayBeforeLoading(0)
                            .cacheInMemory(true)
                            .build();


                    final String driverUrlHash = CyriDorAppSettings.driverAvatarBaseURL + mAvatarHash;

                    ImageLoader.getInstance().displayImage(driverUrlHash, mDriverPictureImageView, options,
                            new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view,
                                                            FailReason failReason) {
                                }

                                @Override
                                public void onLoadingComplete(String imageUri,
                                                              View view, Bitmap loadedImage) {
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                }
                            });
                }
            } else {
                mDriverView.setVisibility(View.GONE);
            }

            // All stars are reset first, so lowering the selection also clears stars that are no
            // longer chosen.
            mStarButton0.setImageDrawable(mApp.getResources().getDrawable(R.drawable.star_unselected));
            mStarButton1.setImageDrawable(mApp.getResources().getDrawable(R.drawable.star_unselected));
            mStarButton2.setImageDrawable(mApp.getResources().getDrawable(R.drawable.star_unselected));
            mStarButton3.setImageDrawable(mApp.getResources().getDrawable(R.drawable.star_unselected));
            mStarButton4.setImageDrawable(mApp.getResources().getDrawable(R.drawable.star_unselected));

            // The cases fall through on purpose, e.g. 3 fills mStarButton2, then 1, then 0; 0
            // fills none.
            switch (mSelectedStar) {
                case 5:
                    mStarButton4.setImageDrawable(mApp.getResources().getDrawable(R.drawable.star_selected));
                case 4:
                    mStarButton3.setImageDrawable(mApp.getResources().getDrawable(R.drawable.star_selected));
                case 3:
                    mStarButton2.setImageDrawable(mApp.getResources().getDrawable(R.drawable.star_selected));
                case 2:
                    mStarButton1.setImageDrawable(mApp.getResources().getDrawable(R.drawable.star_selected));
                case 1:
                    mStarButton0.setImageDrawable(mApp.getResources().getDrawable(R.drawable.star_selected));
                case 0:
                    break;
            }

            // Once a rating is locked, the read-only comment view replaces the editable card.
            if (mSelectedStar != 0) {
                if (!mRatingSet) {
                    mCommentCardView.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                } else {
                    mUneditableCommentView.setVisibility(View.VISIBLE);
                    mCommentCardView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * True when the receipt, rating and driver requests have all finished. The picture status
     * counts only when the driver request succeeded, e.g. driver FAIL with the picture still
     * LOADING counts as complete.
     */
    public boolean hasLoadingCompleted() {
        return mReceiptDataStatus != ReceiptDataStatus.LOADING
                && mRatingStatus != RatingStatus.LOADING
                && mDriverStatus != DriverStatus.LOADING
                && (mDriverStatus == DriverStatus.FAIL || mDriverImageStatus != DriverImageStatus.LOADING);
    }

    /**
     * Runs on the handler's thread. A null receipt is ignored; a receipt without a fare lists only its
     * details and charges.
     * The details section is shown only when details are non-empty.
     */
    public void setFareReceipt(final FareReceipt fareReceipt) {
        // loadReceiptData calls this from a response callback, so the adapter and view updates are
        // handed to the handler's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (fareReceipt == null) {
                    return;
                }

                mReceiptRecyclerAdapter.setDataset(
                        fareReceipt.fare != null ? fareReceipt.fare.comps : null,
                        fareReceipt.fare != null ? fareReceipt.fare.currency : null,
                        fareReceipt.details,
                        fareReceipt.charges
                );

                // Stored so the next refresh can use the receipt total in place of the fare or
                // paid price.
                mFareReceipt = fareReceipt;

                int visibility;

                if (mFareReceipt != null && mFareReceipt.details != null && !mFareReceipt.details.isEmpty()) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }

                mReceiptView.setVisibility(visibility);

                // Repaints with the receipt total now available.
                refresh();
            }
        });
    }

    /**
     * Parses the receipt and marks SUCCESS before calling setFareReceipt. That status change
     * refreshes at once without the receipt, and the posted task refreshes again once mFareReceipt
     * is set.
     */
    public void loadReceiptData(long jobId, long orderId) {
        mApp.getBookerManager().getFareReceipt(jobId, orderId, new JSONResponseListener() {
            @Override
            public void handleSuccess(String uri, Object tag, JSONObject response) {
                try {
                    FareReceipt fareReceipt = CommonJSONMapper.get().readValue(response.toString(), FareReceipt.class);

                    // A null result counts as a failure, so loading can still complete.
                    if (fareReceipt != null) {
                        setReceiptDataStatus(BookingReceiptRateDialog.ReceiptDataStatus.SUCCESS);
                        setFareReceipt(fareReceipt);
                    } else {
                        setReceiptDataStatus(BookingReceiptRateDialog.ReceiptDataStatus.FAIL);
                    }
                } catch (IOException e) {
                    setReceiptDataStatus(BookingReceiptRateDialog.ReceiptDataStatus.FAIL);
                    Log.e(BookingReceiptRateDialog.class.getName(), "Failed to convert receipt JSON into POJO");
                    e.printStackTrace();
                }
            }

            @Override
            public int handleFailure(String uri, Object tag, int statusCode) {
                // The failure is logged and the status set to FAIL, so the loading overlay can
                // still close.
                Log.i(BookingReceiptRateDialog.class.getName(), "Failed to load receipt for job ID " + mJob.mId + " Status code: " + statusCode);
                setReceiptDataStatus(BookingReceiptRateDialog.ReceiptDataStatus.FAIL);
                return 0;
            }
        });
    }

}
