/*
 * Runs the booking screen as a recycler of nine cards, each reading or setting one value in the
 * app's booking manager. A Continue button shows while any card's conditions are unmet, and a
 * Confirm button shows once all are met. Confirm first checks the session. It then either hails
 * the selected vehicle or, after shared-ride checks, runs book(), which builds a ClientJob plus
 * JSON tags from the booking manager, the payment selection and the client profile. book() sends
 * the job as a shared ride, as an offer to a selected vehicle, or as a normal booking, each under
 * a progress dialog keyed "BOOK_RIDE". The booker callbacks hide that dialog, turn error codes
 * into alerts or the verification and account requirements screens, and on success open the ride
 * tracker.
 */
package com.cyridor.app.base.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.cyridor.app.activity.util.TextResUtils;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.base.dialog.CustomConfirmDialog;
import com.cyridor.app.base.fragment.adapter.BookingFlowNewRecyclerAdapter;
import com.cyridor.app.live.VehicleItemMap.VehicleItem;
import com.cyridor.app.managers.BookerManager;
import com.cyridor.app.managers.BookerManager.BookerResponseHandler;
import com.cyridor.app.managers.BookingManager.BookingManagerEvent;
import com.cyridor.app.managers.BookingManager.BookingManagerListener;
import com.cyridor.app.managers.PaymentMethodManager.ExtraDataRequirements;
import com.cyridor.app.managers.PaymentMethodManager.PaymentMethod;
import com.cyridor.app.managers.ProviderManager.ProviderListItem;
import com.cyridor.app.managers.VehicleInfoMap;
import com.cyridor.app.util.CustomExceptionHandler;
import com.cyridor.app.util.JSONMapper;
import com.cyridor.common.data.CommonJSONMapper;
import com.cyridor.common.data.job.extra.ClientAccountExtra;
import com.cyridor.common.data.job.extra.ClientPaymentInfo;
import com.cyridor.common.data.job.extra.JobClientInfo;
import com.cyridor.common.data.payment.instruction.BilledPayData;
import com.cyridor.common.data.payment.instruction.ETicketPayData;
import com.cyridor.common.data.payment.instruction.PaymentInstruction;
import com.cyridor.common.data.payment.instruction.VoucherPayData;
import com.cyridor.common.data.payment.voucher.Voucher;
import com.cyridor.datatypes.PaymentHelper;
import com.cyridor.datatypes.ridepoint.CustomLocation;
import com.cyridor.datatypes.ridepoint.RidePoint;
import com.cyridor.devicetracker.datatypes.BaseAccount;
import com.cyridor.devicetracker.datatypes.BaseClient;
import com.cyridor.devicetracker.datatypes.ClientJob;
import com.cyridor.devicetracker.datatypes.RideShareTicket;
import com.cyridor.devicetracker.datatypes.ShareExtra;
import com.cyridor.live.LiveImageSource.BitmapPack;
import com.cyridor.unicab.app.R;
import com.cyridor.util.TimeFormatter;

import java.io.IOException;

import jp.wasabeef.recyclerview.animators.FadeInAnimator;

import org.codehaus.jackson.node.TextNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingFlowFragmentNew extends Fragment implements HeaderStringHolder, BookerResponseHandler, BookingManagerListener {
    RecyclerView mCardsRecyclerView;
    /**
     * Replaced each time the view is created; refresh and the Continue button read its conditions,
     * and onDestroy unsubscribes its cards.
     */
    BookingFlowNewRecyclerAdapter mCardRecyclerAdapter;
    /**
     * Taken from the activity's application in onCreateView; the callbacks, the cards and book()
     * all reach the managers through it, so they rely on onCreateView having run.
     */
    CyriDorAppBase mApp;
    /**
     * Cast of the host activity in onCreateView, used to push the login and verification
     * fragments.
     */
    CyriDorBase mActivity;
    /**
     * Only one of this and mContinueButton is visible at a time; refresh decides which.
     */
    private Button mConfirmButton;
    private Button mContinueButton;
    android.support.v4.app.FragmentTransaction transaction;
    public static final String BACKSTACK_KEY_SIGN_IN = "SignInFragment";

    public BookingFlowFragmentNew() {
        // Required empty public constructor
    }


    public static BookingFlowFragmentNew newInstance() {

        return new BookingFlowFragmentNew();
    }

    /**
     * Registers as a booking manager listener, builds a fresh adapter with the cards, wires both
     * buttons and runs refresh so the right button shows at once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The application must be a CyriDorAppBase; the cast throws a ClassCastException
        // otherwise.
        mApp = (CyriDorAppBase)getActivity().getApplication();
        // Paired with removeListener in onDestroy; from here on each booking manager event calls
        // refresh.
        mApp.getBookingManager().addListener(this);

        mActivity = (CyriDorBase)getActivity();

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_booking_flow_new, container, false);
        mCardsRecyclerView = (RecyclerView) v.findViewById(R.id.fragment_booking_flow_recycler_view_cards);
        mConfirmButton = (Button) v.findViewById(R.id.fragment_booking_flow_button_confirm);
        mContinueButton = (Button) v.findViewById(R.id.fragment_booking_flow_button_continue);

        // Adds, removes and moves animate over 250 ms, while changes take 0 ms, so a card redrawn
        // in place by refreshVisible does not animate.
        mCardsRecyclerView.setItemAnimator(new FadeInAnimator());
        mCardsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mCardsRecyclerView.getItemAnimator().setAddDuration(250);
        mCardsRecyclerView.getItemAnimator().setRemoveDuration(250);
        mCardsRecyclerView.getItemAnimator().setMoveDuration(250);
        mCardsRecyclerView.getItemAnimator().setChangeDuration(0);

        // A view made again (back from the back stack) releases the cards of the one before.
        if (mCardRecyclerAdapter != null) {
            mCardRecyclerAdapter.unsubscribeAll();
        }
        mCardRecyclerAdapter = new BookingFlowNewRecyclerAdapter(getActivity());
        mCardsRecyclerView.setAdapter(mCardRecyclerAdapter);

        // Cards are added in this fixed sequence, route first and info last; unlike the others,
        // the payment card is given the fragment through its constructor.
        mCardRecyclerAdapter.addBookingCard(new BookingCardRoute());
        mCardRecyclerAdapter.addBookingCard(new BookingCardSelectedVehicle());
        mCardRecyclerAdapter.addBookingCard(new BookingCardDate());
        mCardRecyclerAdapter.addBookingCard(new BookingCardExtra());
        mCardRecyclerAdapter.addBookingCard(new BookingCardCompany());
        mCardRecyclerAdapter.addBookingCard(new BookingCardRequirements());
        mCardRecyclerAdapter.addBookingCard(new BookingCardEstimatedPrice());
        mCardRecyclerAdapter.addBookingCard(new BookingFlowFragmentNew$BookingCardPayment(this));
        mCardRecyclerAdapter.addBookingCard(new BookingCardInfo());

        // The company card's subscribe override also asks the provider manager to refresh, so the
        // provider list starts loading here; the matching unsubscribeAll runs in onDestroy or when
        // the view is made again.
        mCardRecyclerAdapter.subscribeAll();

        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without an open session nothing is booked: the screen is left by navigating up
                // and the login fragment is shown.
                if(!mApp.getClientSessionManager().isSessionOpen()) {
                    mApp.getNavigationManager().navigateUp();
                    mActivity.showLoginFragment(null);
                    return;
                }

                // Hailing skips the shared-ride checks and the full payload; hailSelectedVehicle
                // builds a smaller job for the selected vehicle.
                if(mApp.getBookingManager().isHailing()) {
                    hailSelectedVehicle();
                }
                else {
                    // A shared ride needs exactly one passenger and a non-zero expected travel
                    // time; for example two passengers, or a travel time still 0, stops here. The
                    // message lists every requirement whichever one failed.
                    if (mApp.getBookingManager().isSharedRideJob() && (mApp.getBookingManager().getPassengers() != 1 || mApp.getBookingManager().getExpectedTravelTime() == 0)) {
                        String text = BookingFlowFragmentNew.this.getString(R.string.Please_set_pickup_address) + "\n"
                                + BookingFlowFragmentNew.this.getString(R.string.Please_set_destination_address) + "\n"
                                + BookingFlowFragmentNew.this.getString(R.string.Please_set_pickup_time) + "\n"
                                + BookingFlowFragmentNew.this.getString(R.string.only_one_passenger_allowed_for_shared_ride)
                                + "\n\n" + BookingFlowFragmentNew.this.getString(R.string.please_correct_the_reservation);

                        mApp.getInterfaceManager().showDialogWindow(BookingFlowFragmentNew.this.getString(R.string.Please_set_all_job_details).toUpperCase(),
                                text,
                                null,
                                BookingFlowFragmentNew.this.getString(R.string.OK),
                                0,
                                null,
                                "ERROR",
                                null);
                    }
                    else {
                        book();
                    }
                }

            }
        });

        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continue is only visible while some card is unmet (see refresh); it hands the
                // recycler to the adapter's gotoNextUnconfirmed.
                mCardRecyclerAdapter.gotoNextUnconfirmed(mCardsRecyclerView);
            }
        });

        // Sets the buttons for whatever state the booking manager already holds, since no booking
        // event may arrive before the user acts.
        refresh();

        return v;
    }

    /**
     * If onCreateView never ran, mApp or the adapter is null and the first call throws; the catch
     * saves the exception so super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try {
            mApp.getBookingManager().removeListener(this);
            mCardRecyclerAdapter.unsubscribeAll();
        }
        catch (Exception e) {
            CustomExceptionHandler.saveException(e);
        }
        super.onDestroy();
    }

    /**
     * The event itself is not read; any kind of booking manager event triggers a full refresh.
     */
    @Override
    public void onBookingManagerEvent(BookingManagerEvent ev) {
        refresh();
    }

    public void refresh() {
        // Exactly one button is visible: Continue while any condition is unmet, Confirm once all
        // are met. The adapter's check runs twice, once per button.
        mContinueButton.setVisibility(mCardRecyclerAdapter.areAllConditionsMet() ? View.GONE : View.VISIBLE);
        mConfirmButton.setVisibility(!mCardRecyclerAdapter.areAllConditionsMet() ? View.GONE : View.VISIBLE);

        // Then the adapter redraws the cards currently on screen.
        mCardRecyclerAdapter.refreshVisible();
    }

    /**
     * String resource shown as the screen header.
     */
    @Override
    public int getHeader() {

        return R.string.Make_booking;
    }

    /**
     * Handles the results of the info entry dialogs the cards open with codes 501 to 503; each
     * result writes its value into the booking manager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK) {
            // The prefix test lets any OK result whose code starts with 50, such as 501 or 5000,
            // through, but only 501, 502 and 503 are acted on. An OK result with any other code is
            // neither handled here nor passed to super.
            if(Integer.toString(requestCode).startsWith("50")) {
                if(requestCode == 501) {
                    // 501 carries the pick-up info, from the extra card's first entry.
                    String info = data.getStringExtra("info");
                    mApp.getBookingManager().setPickupInfo(info);
                } else if(requestCode == 502) {
                    // 502 carries general info, from the extra card's second entry or from the
                    // info card.
                    String info = data.getStringExtra("info");
                    mApp.getBookingManager().setInfo(info);
                }
                else if(requestCode == 503) {
                    // 503 carries both flight numbers; either may be empty, and book() then leaves
                    // that one out of the nodes tag.
                    String from = data.getStringExtra("from");
                    String to = data.getStringExtra("to");

                    mApp.getBookingManager().setFlightNumberFrom(from);
                    mApp.getBookingManager().setFlightNumberTo(to);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds a ClientJob from the booking manager, the payment selection and the client profile,
     * then sends it along one of three paths. A JSONException is only printed; when it happens
     * before a send call, no request goes out and no progress dialog is shown.
     */
    public void book() {
        try {
            ClientJob job = ClientJob.createDefault();
            // The route comes from the route updater; setRouteData then fills its from and to
            // texts.
            job.mRoute = mApp.getBookingManager().getRouteUpdater().getRoute();
            job.mScheduledWhen = mApp.getBookingManager().getWhen();
            setRouteData(job);

            // The company id comes from the chosen provider's dispatch id first, else from the
            // selected vehicle's company; with neither, it keeps the value ClientJob.createDefault
            // gave it.
            ProviderListItem plitem = mApp.getBookingManager().getProviderListItem();
            if(plitem!=null) {
                job.mCompanyId = plitem.mProvider.mDispatchId;
            } else {
                if(mApp.getBookingManager().getSelectedVehicle()!=null) {
                    job.mCompanyId = mApp.getBookingManager().getSelectedVehicle().mVehicleInfo.mCompanyId;
                }
            }

            // Same source value that hailSelectedVehicle sets.
            job.mAccount.mSource = 18;
            // The tags collect passenger and bag counts, the provider index and name when a
            // provider is chosen, the client list, flight nodes and account extras, and become the
            // job's JSON tags.
            JSONObject tags = new JSONObject();
            tags.put("passengers", mApp.getBookingManager().getPassengers());
            tags.put("bags", mApp.getBookingManager().getBags());

            if(plitem != null) {
                tags.put("pidx", plitem.mProvider.mIdx);
                tags.put("pname", plitem.mProvider.mName);
            }

            // The clients array holds one entry, the signed-in profile, whose payment instructions
            // are added in the order voucher, e-ticket, then payment method.
            JSONArray clients = new JSONArray();
            JobClientInfo ci = getClientInfo();
            ClientPaymentInfo cpi = new ClientPaymentInfo();
            addSelectedVouchersToPaymentInfo(cpi);
            addSelectedETicketsToPaymentInfo(cpi);
            // The card processor is passed only when a provider is chosen; with null, a card
            // payment adds no instruction.
            addPaymentMethodsToPaymentInfo(cpi,job.mCompanyId, plitem!=null ? plitem.mCardPayProcessor : null);

            ci.pay_info = cpi;
            clients.put(JSONMapper.toJSON(ci));

            tags.put("clients", clients);

            // Flight numbers go under nodes.from.flight and nodes.to.flight. A null or empty
            // number is left out, and with both missing no nodes key is written; e.g. from "AB123"
            // and empty to gives {"from":{"flight":"AB123"}}.
            String fromflightnr = mApp.getBookingManager().getFlightNumberFrom();
            String toflightnr = mApp.getBookingManager().getFlightNumberTo();

            boolean from = fromflightnr != null && fromflightnr.length() > 0;
            boolean to = toflightnr != null && toflightnr.length() > 0;
            if(from || to) {
                JSONObject nodes_obj = new JSONObject();
                if(from) {
                    JSONObject from_obj = new JSONObject();
                    from_obj.put("flight", fromflightnr);
                    nodes_obj.put("from", from_obj);
                }
                if(to) {
                    JSONObject to_obj = new JSONObject();
                    to_obj.put("flight", toflightnr);
                    nodes_obj.put("to", to_obj);
                }
                tags.put("nodes", nodes_obj);
            }

            job.getExtra().setJsonTags(tags);

            String pickup_info = mApp.getBookingManager().getPickupInfo();
            String info = mApp.getBookingManager().getInfo();

            // With pick-up "Gate 3" and info "Blue bag" the text is the Pick_up_info label, ":
            // Gate 3", a newline, the Other_info label, ": Blue bag". Info alone is used with no
            // label, pick-up alone keeps its trailing newline, and with both empty mInfo is left
            // unset.
            StringBuilder combined_info = new StringBuilder();
            if(pickup_info != null && pickup_info.length() > 0) {
                combined_info.append(mApp.getString(R.string.Pick_up_info)+": ");
                combined_info.append(pickup_info+"\n");

                if(info != null && info.length() > 0) {
                    combined_info.append(mApp.getString(R.string.Other_info)+": ");
                }
            }
            if(info != null && info.length() > 0) {
                combined_info.append(info);
            }

            if(combined_info.length() > 0) {
                job.getExtra().mInfo = combined_info.toString();
            }

            // A vehicle type of 0 counts as none and leaves the job's vehicle type unset.
            if((mApp.getBookingManager().getVehicleType()!=null)&&(mApp.getBookingManager().getVehicleType().type != 0)) {
                job.getExtra().mVehicleType = mApp.getBookingManager().getVehicleType().type;
            }

            // Cost code, project and reference are written with the common Jackson mapper, parsed
            // back into an org.json object and added under acc_extra through getJsonTags. A write
            // failure only logs a warning and the booking goes on without them.
            ClientAccountExtra accextra = new ClientAccountExtra();
            accextra.cost_code = mApp.getBookingManager().getCostCode();
            accextra.project = mApp.getBookingManager().getProject();
            accextra.reference = mApp.getBookingManager().getReference();
            try {
                JSONObject o = new JSONObject(CommonJSONMapper.get().writeValueAsString(accextra));
                job.getExtra().getJsonTags().put("acc_extra", o);
            } catch (IOException err) {
                Log.w(BookingFlowFragmentNew.class.getName(), "Failed to set account extras for job with ID " + job.mId);
            }

            // Pay-when is 10 for a billed account and 0 for every other method; with no method
            // chosen it keeps its default.
            if (mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getPaymentMethod() != null) {
                if (mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getPaymentMethod() == PaymentMethod.BILL) {
                    job.getExtra().mPayWhen = 10; // bill
                } else {
                    job.getExtra().mPayWhen = 0;
                }
            }

            // The JSON is taken from the job at this point; notify, when_text and, when an account
            // is chosen, accextra are added to the JSON only, not to the job.
            JSONObject json = job.toJSON();
            json.put("notify", mApp.getGcmManager().getNotifyJSON());
            json.put("when_text", mApp.getBookingManager().getWhenText());
            if (mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getAccount() != null) {
                json.put("accextra", mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getAccount().toJSON());
            }

            if(plitem!=null) {
                getCardPaymentJson(plitem.mProvider.mDispatchId, plitem.mCardPayProcessor);
            }

            // Book shared ride
            if ((mApp.getBookingManager().getSharedRideExtras() != null) && mApp.getBookingManager().getSharedRideExtras().mIsSharedRide) {
                // extra
                ShareExtra extra = new ShareExtra();
                // The share extra copies the booking manager's shared-ride options and adds each
                // of the two times as text, the date and the time joined by a space.
                extra.mIsShared = true;
                extra.mOnlyWomen = mApp.getBookingManager().getSharedRideExtras().mOnlyWomen;
                extra.mVerifyCompanions = mApp.getBookingManager().getSharedRideExtras().mVerifyCompanions;
                extra.mMaxCompanions = mApp.getBookingManager().getSharedRideExtras().mMaxCompanions;
                extra.mEarliestPickup = mApp.getBookingManager().getSharedRideExtras().mEarliestPickup;
                extra.mLatestArrival = mApp.getBookingManager().getSharedRideExtras().mLatestArrival;
                extra.mEarliestPickupText = TimeFormatter.jobWhenStringDate(mApp.getBookingManager().getSharedRideExtras().mEarliestPickup)
                        + " " + TimeFormatter.jobWhenStringTime(mApp.getBookingManager().getSharedRideExtras().mEarliestPickup);
                extra.mLatestArrivalText = TimeFormatter.jobWhenStringDate(mApp.getBookingManager().getSharedRideExtras().mLatestArrival)
                        + " " + TimeFormatter.jobWhenStringTime(mApp.getBookingManager().getSharedRideExtras().mLatestArrival);

                JSONObject share_ride_json = extra.toJSON();

                // Shared rides use the five-argument book, passing the share JSON and the notify
                // JSON beside the job JSON; results come back to this fragment's handler
                // callbacks.
                mApp.getBookerManager().book(
                        json,
                        share_ride_json,
                        null,
                        mApp.getGcmManager().getNotifyJSON(),
                        BookingFlowFragmentNew.this);

                // The progress dialog is keyed "BOOK_RIDE"; onBookingSuccess, onBookingFail,
                // onJoinJobSuccess and the hail fail, fulfilled, timeout and rejected handlers
                // hide it by the same key.
                mApp.getInterfaceManager().showProgressDialog("BOOK_RIDE",
                        getResources().getString(R.string.Processing_booking),
                        false,
                        null,
                        getResources().getString(R.string.icon_my_bookings));
            }
            // Booking a selected vehicle
            else if(mApp.getBookingManager().getSelectedVehicle()!=null) {

                // Offering to a selected vehicle sends the job object, not the JSON built above,
                // so notify, when_text and accextra do not go with it.
                final int companyid = mApp.getBookingManager().getSelectedVehicle().mVehicleInfo.mCompanyId;
                final int vehicleid = mApp.getBookingManager().getSelectedVehicle().mVehicleInfo.mVehicleId;

                mApp.getInterfaceManager().showProgressDialog("BOOK_RIDE",
                        mApp.getString(R.string.Sending_request_to_driver),
                        false,
                        null,
                        getResources().getString(R.string.icon_my_bookings));

                mApp.getBookerManager().offerJob(
                        companyid,
                        vehicleid,
                        0,
                        job,
                        new BookerManager.BookerHailResponseHandler() {
                            @Override
                            public void onHailVehicleSuccess(long jobid) {

                            }

                            @Override
                            public int onHailVehicleFail(int err) {
                                // Logged as a failed hail before any other handling.
                                logJobBooked(false, true);

                                mApp.getInterfaceManager().hideProgressDialog("BOOK_RIDE");

                                // A phone verification code opens VerificationFragment and comes
                                // back as 0, so no alert follows.
                                err = handlePhoneVerificationError(err);
                                if (err != 0) {
                                    // Only bits 16 to 27 choose the message, e.g. 0x00d0003 masks
                                    // to 0x00d0000; a result of 0 means no text is mapped for the
                                    // code.
                                    int errres = TextResUtils.getBookerErrorResId(err & 0xfff0000);

                                    // An unmapped code whose masked value holds all bits of
                                    // 0xd0000 is handled as a missing account field. The
                                    // requirements dialog and a toast appear only when a chosen
                                    // account exists and has requirements; otherwise nothing is
                                    // shown.
                                    if (errres == 0 && (err & 0xfff0000 & 0xd0000) == 0xd0000) {
                                        BaseAccount account = mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getAccount();
                                        if (account != null) {
                                            ExtraDataRequirements requirements = ExtraDataRequirements.getRequirements(account);
                                            if (requirements != null && requirements.hasRequirements()) {
                                                PaymentAccountRequirementsDialogFragment frag =
                                                        PaymentAccountRequirementsDialogFragment.newInstance(account.mId);
                                                frag.show(getActivity().getSupportFragmentManager(),
                                                        "PaymentAccountRequirementsDialogFragment");

                                                String msg = getContext().getString(R.string.booker_error_invalid_field);
                                                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    } else {
                                        // Any other failure shows a non-cancelable alert with the
                                        // mapped message, or the unknown-error text when none is
                                        // mapped.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setMessage(errres == 0 ? R.string.booker_error_unknown : errres)
                                                .setCancelable(false)
                                                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                    }
                                                });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    }
                                }

                                // Returns 0 when phone verification took over, else the original
                                // code.
                                return err;
                            }

                            @Override
                            public void onHailFulfilled(int compId, int vehId) {
                                //assume offer was accepted so we remove the vehicle selection from map

                                mApp.getBookingManager().getSelectedVehicle().mSelected = false;
                                // The selected vehicle is read twice here before the selection is
                                // cleared below, so it must still be set when this callback
                                // arrives.
                                mApp.getBookingManager().getSelectedVehicle().mVisible = false;

                                // The vehicle's entry in the live map is found among that
                                // company's items by selected flag and vehicle id, then hidden;
                                // the loop stops at the first match.
                                for (VehicleItem vi : mApp.getLiveManager().getVehicleItemmap().getItems(compId)){
                                    if (vi.mSelected && vi.mVehicleInfo.mVehicleId == vehId){
                                        vi.mSelected = false;
                                        vi.mVisible = false;
                                        break;
                                    }
                                }

                                // Clearing the selection hides the selected-vehicle card at the
                                // next refresh, since its shouldShow needs a selected vehicle.
                                mApp.getBookingManager().setSelectedVehicle(null);

                                mApp.getInterfaceManager().hideProgressDialog("BOOK_RIDE");

                                // The dialog closes only through OK: touching outside and the back
                                // key are both disabled, and the OK handler does nothing more.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(mApp.getString(R.string.Ride_request_sent))
                                        .setMessage(mApp.getString(R.string.Waiting_for_driver_to_accept_request))
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                            }
                                        });
                                Dialog d= builder.create();
                                d.setCanceledOnTouchOutside(false);
                                d.setCancelable(false);
                                d.show();
                            }

                            @Override
                            public void onHailTimeout(int compId, int vehId) {

                                // Timeout only hides the progress and tells the user; the vehicle
                                // selection is left as it is.
                                mApp.getInterfaceManager().hideProgressDialog("BOOK_RIDE");

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(mApp.getString(R.string.No_response))
                                        .setMessage(mApp.getString(R.string.Driver_did_not_respond_to_request))
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                            }
                                        });
                                Dialog d= builder.create();
                                d.setCanceledOnTouchOutside(false);
                                d.setCancelable(false);
                                d.show();
                            }

                            @Override
                            public void onHailRejected(int compId, int vehId) {

                                // Rejection is handled like a timeout, with a different title and
                                // message, and the selection is again left unchanged.
                                mApp.getInterfaceManager().hideProgressDialog("BOOK_RIDE");

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(mApp.getString(R.string.Unable_to_serve_request))
                                        .setMessage(mApp.getString(R.string.Driver_will_not_fulfill_request))
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                            }
                                        });
                                Dialog d= builder.create();
                                d.setCanceledOnTouchOutside(false);
                                d.setCancelable(false);
                                d.show();
                            }
                        }
                );
            }
            // Normal book
            else {
                mApp.getBookerManager().book(json,
                        null,
                        BookingFlowFragmentNew.this);

                mApp.getInterfaceManager().showProgressDialog("BOOK_RIDE",
                        getResources().getString(R.string.Processing_booking),
                        false,
                        null,
                        getResources().getString(R.string.icon_my_bookings));
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends a JobBooked custom event to Answers, with Success and Hailed as "true" or "false".
     * onBookingSuccess logs (true, false), onBookingFail (false, false) and book()'s hail fail
     * handler (false, true).
     */
    public void logJobBooked(boolean success, boolean hailed) {
        Answers.getInstance().logCustom(new CustomEvent("JobBooked")
                .putCustomAttribute("Success", Boolean.toString(success))
                .putCustomAttribute("Hailed", Boolean.toString(hailed)));
    }

    /**
     * Matches when the masked code holds all bits of 0xe0000; for example 0x00e0001 and 0x00f0000
     * both match. It then pushes VerificationFragment and returns 0 to mark the error handled;
     * otherwise it returns the code unchanged. Because callers run this before the 0xd0000 test, a
     * code such as 0xf0000 that fits both ends here.
     */
    public int handlePhoneVerificationError(int err) {
        // phone verification required
        if ((err & 0xfff0000 & 0xe0000) == 0xe0000) {
            mActivity.addFragment(VerificationFragment.newInstance(false));
            return 0;
        }
        return err;
    }

    /**
     * Writes one-line from and to texts into the job's route, turning each newline into ", ", so a
     * two-line "Main St 1" / "Town" becomes "Main St 1, Town"; a custom location uses its
     * stringifyWithOriginal text. An invalid point gives an empty text. Both ride points must be
     * non-null and job.mRoute already set.
     */
    private void setRouteData(ClientJob job) {
        final RidePoint ridePointFrom = mApp.getBookingManager().getRidePointFrom();
        final RidePoint ridePointTo = mApp.getBookingManager().getRidePointTo();

        if(ridePointFrom.isValid()) {
            job.mRoute.mFromText = ridePointFrom.getLocation().stringifyLocal().replace("\n", ", ");
            if(ridePointFrom.getLocation() instanceof CustomLocation) {
                job.mRoute.mFromText = ((CustomLocation) ridePointFrom.getLocation()).stringifyWithOriginal(getActivity()).replace("\n", ", ");
            }
        }
        else {
            job.mRoute.mFromText = "";
        }
        if(ridePointTo.isValid()) {
            job.mRoute.mToText = ridePointTo.getLocation().stringifyLocal().replace("\n", ", ");
            if(ridePointTo.getLocation() instanceof CustomLocation) {
                job.mRoute.mToText = ((CustomLocation) ridePointTo.getLocation()).stringifyWithOriginal(getActivity()).replace("\n", ", ");
            }
        }
        else {
            job.mRoute.mToText = "";
        }

        // With either end invalid the route has no usable length, so distance and duration are
        // zeroed and the route updater's points cleared.
        if (!ridePointTo.isValid() || !ridePointFrom.isValid()) {
            job.mRoute.mDistance = 0;
            job.mRoute.mEstDuration = 0;
            mApp.getBookingManager().getRouteUpdater().getRoute().mRoutePoints.clear();
        }
    }

    /**
     * Returns null unless the selected method is CARD. For a card it returns a JSON object with
     * notify, type "card", the id of the card the payment manager holds for this company and
     * processor, and the processor. That card must exist, since its id is read directly.
     */
    @Nullable
    private JSONObject getCardPaymentJson(int compId, int cardProcessor) throws JSONException {
        JSONObject json = null;
        if (mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getPaymentMethod() == PaymentMethod.CARD) {

            json = new JSONObject();

            json.put("notify", mApp.getGcmManager().getNotifyJSON());
            json.put("type", "card");

            json.put("card_id", mApp.getPaymentManager().getCardForCompany(compId, cardProcessor).id);
            json.put("processor", cardProcessor);
        }
        return json;
    }

    /**
     * Adds at most one instruction, of type 30 carrying the voucher id, when a voucher is
     * selected; with none it adds nothing.
     */
    private void addSelectedVouchersToPaymentInfo(ClientPaymentInfo cpi) {
        Voucher selectedVoucher = mApp.getBookingManager().getSelectedVoucher();
        if(selectedVoucher != null) {
            VoucherPayData vpd = new VoucherPayData();
            vpd.voucher_id = selectedVoucher.id;
            PaymentInstruction selectedVoucherInstruction = PaymentHelper.makeInstruction(30, vpd, JSONMapper.getMapper());
            cpi.instructions.add(selectedVoucherInstruction);
        }
    }

    /**
     * Adds an instruction of type 31 carrying the e-ticket code when one is set; a null code adds
     * nothing.
     */
    private void addSelectedETicketsToPaymentInfo(ClientPaymentInfo cpi) {
        String selectedEticket = mApp.getBookingManager().getEticketCode();
        if(selectedEticket != null) {
            ETicketPayData epd = new ETicketPayData();
            epd.code = selectedEticket;
            PaymentInstruction eticketSelinst = PaymentHelper.makeInstruction(31, epd, JSONMapper.getMapper());
            cpi.instructions.add(eticketSelinst);
        }
    }

    /**
     * Adds at most one instruction for the chosen method. BILL with a chosen account gives type 10
     * with the account id, CASH gives a bare type 0 with no data, and CARD with a processor gives
     * type 20. With no method, or BILL without an account, nothing is added.
     */
    private void addPaymentMethodsToPaymentInfo(ClientPaymentInfo cpi, int compId, Integer cardProcessor) throws JSONException {
        PaymentMethod paymentMethodSelected = mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getPaymentMethod();
        if (paymentMethodSelected != null) {
            BaseAccount account = mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getAccount();
            if (account != null) {
                if (paymentMethodSelected == PaymentMethod.BILL) {
                    BilledPayData billedPayData = new BilledPayData();
                    billedPayData.account_id = account.mId;
                    PaymentInstruction billInstruction = PaymentHelper.makeInstruction(10, billedPayData, JSONMapper.getMapper());

                    cpi.instructions.add(billInstruction);
                }
            }
            if (paymentMethodSelected == PaymentMethod.CASH) {
                PaymentInstruction cashPayInstruction = new PaymentInstruction();
                cashPayInstruction.type = 0;
                cpi.instructions.add(cashPayInstruction);
            }

            // A card needs the provider's card processor; without a provider it adds no instruction.
            if (paymentMethodSelected == PaymentMethod.CARD && cardProcessor != null) {

                PaymentInstruction cardPayInstruction = new PaymentInstruction();
                cardPayInstruction.type = 20;

                JSONObject card = getCardPaymentJson(compId, cardProcessor);
                // The card JSON goes in as a text node holding its string form, so it travels as
                // one quoted string rather than a nested object; it is non-null here because the
                // method is CARD.
                cardPayInstruction.data = new TextNode(card.toString());

                cpi.instructions.add(cardPayInstruction);
            }
        }
    }

    /**
     * Sends a smaller job straight to the selected vehicle: one passenger, no bags, the client
     * with its payment instructions, and the current route. It does nothing without an open
     * session or while the booker is already submitting. A vehicle must be selected, since its ids
     * are read without a check.
     */
    public void hailSelectedVehicle() {

        if(mApp.getClientSessionManager().isSessionOpen() && !mApp.getBookerManager().isSubmitting()) {

            final ClientJob job = ClientJob.createDefault();

            job.mAccount.mSource = 18;
            JSONObject tags = new JSONObject();
            try {
                tags.put("passengers", 1);
                tags.put("bags", 0);
                JSONArray clients = new JSONArray();
                JobClientInfo ci = getClientInfo();

                ClientPaymentInfo cpi = new ClientPaymentInfo();
                addSelectedVouchersToPaymentInfo(cpi);
                addSelectedETicketsToPaymentInfo(cpi);
                addPaymentMethodsToPaymentInfo(cpi,-1,-1);
                ci.pay_info = cpi;

                clients.put(JSONMapper.toJSON(ci));

                tags.put("clients", clients);

            } catch(JSONException err) {
            }
            job.getExtra().setJsonTags(tags);


            // Unlike book(), the route is set after the tags, and no schedule time, company id,
            // info, vehicle type or pay-when is set on the job.
            job.mRoute = mApp.getBookingManager().getRouteUpdater().getRoute();
            setRouteData(job);

            final int companyid = mApp.getBookingManager().getSelectedVehicle().mVehicleInfo.mCompanyId;
            final int vehicleid = mApp.getBookingManager().getSelectedVehicle().mVehicleInfo.mVehicleId;

            mApp.getInterfaceManager().showProgressDialog("BOOK_RIDE",
                    mApp.getString(R.string.Sending_request_to_driver),
                    false,
                    null,
                    getResources().getString(R.string.icon_my_bookings));

            // Same hail callbacks as in book(), except that failures are not logged and the
            // 0xd0000 account requirements case is not split out, so each unhandled error shows an
            // alert.
            mApp.getBookerManager().offerJob(
                    companyid,
                    vehicleid,
                    0,
                    job,
                    new BookerManager.BookerHailResponseHandler() {
                        @Override
                        public void onHailVehicleSuccess(long jobid) {

                        }

                        @Override
                        public int onHailVehicleFail(int err) {

                            mApp.getInterfaceManager().hideProgressDialog("BOOK_RIDE");

                            err = handlePhoneVerificationError(err);
                            if (err != 0) {
                                // Masked like the other failure paths: only bits 16 to 27 pick the
                                // message, and 0 falls back to the unknown-error text.
                                int errres = TextResUtils.getBookerErrorResId(err & 0xfff0000);
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(errres == 0 ? R.string.booker_error_unknown : errres)
                                        .setCancelable(false)
                                        .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }

                            return err;
                        }

                        @Override
                        public void onHailFulfilled(int compid, int vehid) {
                            //assume offer was accepted so we remove the vehicle selection from map

                            mApp.getBookingManager().getSelectedVehicle().mSelected = false;
                            // As in book(), the fulfilled vehicle is deselected and hidden both
                            // through the booking manager and in the live map.
                            mApp.getBookingManager().getSelectedVehicle().mVisible = false;

                            // Matched by company, selected flag and vehicle id; the loop stops at
                            // the first match.
                            for (VehicleItem vi: mApp.getLiveManager().getVehicleItemmap().getItems(compid)){
                                if (vi.mSelected && vi.mVehicleInfo.mVehicleId == vehid){
                                    vi.mSelected = false;
                                    vi.mVisible = false;
                                    break;
                                }
                            }

                            // With the selection cleared, the selected-vehicle card hides and
                            // Confirm no longer takes the hailing path on that vehicle.
                            mApp.getBookingManager().setSelectedVehicle(null);


                            mApp.getInterfaceManager().hideProgressDialog("BOOK_RIDE");


                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(mApp.getString(R.string.Ride_request_sent))
                                    .setMessage(mApp.getString(R.string.Waiting_for_driver_to_accept_request))
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });
                            Dialog d= builder.create();
                            d.setCanceledOnTouchOutside(false);
                            d.setCancelable(false);
                            d.show();

                        }

                        @Override
                        public void onHailTimeout(int compid, int vehid) {

                            // Timeout only hides the progress and informs the user, leaving the
                            // selection as it is.
                            mApp.getInterfaceManager().hideProgressDialog("BOOK_RIDE");



                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(mApp.getString(R.string.No_response))
                                    .setMessage(mApp.getString(R.string.Driver_did_not_respond_to_request))
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });
                            Dialog d= builder.create();
                            d.setCanceledOnTouchOutside(false);
                            d.setCancelable(false);
                            d.show();


                        }

                        @Override
                        public void onHailRejected(int compid, int vehid) {



                            // Rejection behaves like timeout, with its own title and message.
                            mApp.getInterfaceManager().hideProgressDialog("BOOK_RIDE");


                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(mApp.getString(R.string.Unable_to_serve_request))
                                    .setMessage(mApp.getString(R.string.Driver_will_not_fulfill_request))
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });
                            Dialog d= builder.create();
                            d.setCanceledOnTouchOutside(false);
                            d.setCancelable(false);
                            d.show();
                        }
                    }
            );

        }

    }

    /**
     * Hides progress, clears the booking state, refreshes the my-jobs tracker and replaces this
     * fragment with a ride tracker for the new job, hiding the tabs, then logs success.
     */
    @Override
    public void onBookingSuccess(long job_id) {
        mApp.getInterfaceManager().hideProgressDialog("BOOK_RIDE");

        // Cleared only on success; the failure callbacks keep the entered values.
        mApp.getBookingManager().clear();

        mApp.getBookerManager().getMyJobsTracker().refresh();
        final RideTrackerFragment trf = RideTrackerFragment.newInstance(job_id, true);
        ((CyriDorBase) getActivity()).hideTabsLayout(true);
        ((CyriDorBase) getActivity()).replaceFragment(trf);

        logJobBooked(true, false);
    }

    /**
     * Cancel and route update results are not used by this screen.
     */
    @Override
    public void onCancelSuccess(long job_id) {

    }

    @Override
    public void onRouteUpdateSuccess(long job_id) {

    }

    /**
     * Follows the same order as book()'s hail fail handler: log the failure, hide progress, let
     * phone verification take over, then either the requirements dialog for unmapped 0xd0000 codes
     * or an alert for the rest. Returns 0 when verification took over.
     */
    @Override
    public int onBookingFail(int err) {
        logJobBooked(false, false);

        mApp.getInterfaceManager().hideProgressDialog("BOOK_RIDE");

        err = handlePhoneVerificationError(err);

        if(err != 0) {
            // Only bits 16 to 27 are looked up; 0 means no message is mapped.
            int errres = TextResUtils.getBookerErrorResId(err & 0xfff0000);

            if (errres == 0 && (err & 0xfff0000 & 0xd0000) == 0xd0000) {
                BaseAccount account = mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getAccount();
                if (account != null) {
                    ExtraDataRequirements requirements = ExtraDataRequirements.getRequirements(account);
                    if (requirements.hasRequirements()) {
                        PaymentAccountRequirementsDialogFragment frag = PaymentAccountRequirementsDialogFragment.newInstance(account.mId);
                        frag.show(getActivity().getSupportFragmentManager(), "PaymentAccountRequirementsDialogFragment");

                        Toast.makeText(getActivity(), R.string.booker_error_invalid_field, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(errres == 0 ? R.string.booker_error_unknown : errres)
                        .setCancelable(false)
                        .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        return err;
    }

    @Override
    public void onCancelFail(int err) {

    }

    @Override
    public void onRouteUpdateFail(int err) {

    }


    /**
     * Hides progress and shows a confirm dialog saying verification is awaited; confirming only
     * dismisses it, and the ticket and job are not read.
     */
    @Override
    public void onJoinJobSuccess(RideShareTicket ticket, ClientJob job) {
        mApp.getInterfaceManager().hideProgressDialog("BOOK_RIDE");

        final CustomConfirmDialog dialog = CustomConfirmDialog.newInstance(getResources().getString(R.string.Waiting_for_verification),
                getResources().getString(R.string.You_will_be_notified_),
                getResources().getString(R.string.icon_share_ride));
        dialog.setCallback(new com.cyridor.app.base.dialog.CustomConfirmDialog$ConfirmListener() {
            @Override
            public void OnConfirm() {
                dialog.dismiss();
            }

            @Override
            public void OnDestroyed() {

            }
        });

        dialog.show(getActivity().getSupportFragmentManager().beginTransaction(), "dialog");

    }

    /**
     * Copies id, full name, email and phone from the session profile; the profile must be
     * non-null, as its fields are read without a check.
     */
    @NonNull
    private JobClientInfo getClientInfo() {
        JobClientInfo ci = new JobClientInfo();
        BaseClient bc = mApp.getClientSessionManager().getProfile();

        ci.client_id = bc.mId;
        ci.name = bc.getFullName();
        ci.email = bc.mEmail;
        ci.phone = bc.mPhoneNumber;
        return ci;
    }

    /**
     * Keeps a second vehicle alert from opening while one is on screen; set when an alert opens
     * and cleared when it is dismissed or cancelled.
     */
    boolean mShowingVehicleSelectionAlert = false;

    /**
     * Shows the details of one vehicle: driver, seats, picture, company, number and callsign,
     * hiding each field that has no value. Its Select or Deselect button sets or clears the
     * booking's vehicle, and Back only closes.
     */
    final void showVehicleSelectionAlert(final VehicleItem vehicleItem) {


        if(mShowingVehicleSelectionAlert) {
            return;
        }

        mShowingVehicleSelectionAlert = true;

        View v = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_vehicle_selection, null);

        final android.support.v7.app.AlertDialog a = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setView(v)
                .create();

        // Both dismiss and cancel reset the flag, so any way of closing the alert lets the next
        // one open.
        a.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                mShowingVehicleSelectionAlert = false;
            }
        });
        a.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                mShowingVehicleSelectionAlert = false;
            }
        });

        JSONObject vehicleinfo = vehicleItem.mVehicleInfo.mTags;
        // optInt gives 0 when capacity is missing, which hides the seats line below.
        Integer capacity = vehicleinfo.optInt("capacity");
        String type = vehicleinfo.optString("type");
        String color = vehicleinfo.optString("color");


        String drivername = null;

        // Any exception while reading the driver, such as a vehicle with no driver, leaves the
        // name null and the driver line hidden; the setting picks the full or the short name.
        try {
            if(CyriDorAppSettings.driverFullLastName)
                drivername = vehicleItem.mVehicleInfo.mDriver.getFullDriverName();
            else
                drivername = vehicleItem.mVehicleInfo.mDriver.getShortDriverName();
        }
        catch (Exception e) {

            e.printStackTrace();
        }

        CharSequence companyname = VehicleInfoMap.getCompanyName(vehicleItem.mVehicleInfo, null, mApp.getLiveManager().getCompanyInfo(vehicleItem.mVehicleInfo.mCompanyId));
        // The number is prefixed with "#", so mNum 42 shows as "#42".
        String vehicleid = "#" + vehicleItem.mVehicleInfo.mNum;
        String callsign = vehicleItem.mVehicleInfo.mCallsign;

        if (drivername != null && drivername.length() > 0) {
            ((TextView) v.findViewById(R.id.alert_dialog_vehicle_selection_text_view_driver_name)).setText(drivername);
        } else {
            v.findViewById(R.id.alert_dialog_vehicle_selection_text_view_driver_name).setVisibility(View.GONE);
        }

        // For capacity 4 the line reads the Has_seats_for text, " 4 ", then the people text.
        if(capacity > 0) {
            String c = Integer.toString(capacity);
            String capacitytext = getString(R.string.Has_seats_for) + " " + c + " " + getString(R.string.people);
            ((TextView) v.findViewById(R.id.alert_dialog_vehicle_selection_text_view_capacity)).setText(capacitytext);
        }
        else {

            v.findViewById(R.id.alert_dialog_vehicle_selection_text_view_capacity).setVisibility(View.GONE);
        }

        if((type!=null)&&(color!=null)) {
            // The full-size bitmap for this type and colour comes from the live image source.
            BitmapPack bp = mApp.getLiveManager().getImageSource().getBitmapPack(type, color);
            ((ImageView) v.findViewById(R.id.alert_dialog_vehicle_selection_image_view_vehicle)).setImageBitmap(bp.mFull);
        }

        if(companyname!=null) {
            ((TextView) v.findViewById(R.id.alert_dialog_vehicle_selection_text_view_company)).setText(companyname);
        }
        else {
            v.findViewById(R.id.alert_dialog_vehicle_selection_text_view_company).setVisibility(View.GONE);
        }

        ((TextView) v.findViewById(R.id.alert_dialog_vehicle_selection_text_view_vehicleid)).setText(vehicleid);

        if(callsign!=null) {
            ((TextView) v.findViewById(R.id.alert_dialog_vehicle_selection_text_view_callsign)).setText(callsign);
        }
        else {
            v.findViewById(R.id.alert_dialog_vehicle_selection_text_view_callsign).setVisibility(View.GONE);
        }


        v.findViewById(R.id.alert_dialog_vehicle_selection_button_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                a.dismiss();
            }
        });
        v.findViewById(R.id.alert_dialog_vehicle_selection_button_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Select makes this item the booking's vehicle, marks it selected and visible, and
                // hides each other item of the same company whose mClearOthers is set.
                mApp.getBookingManager().setSelectedVehicle(vehicleItem);
                vehicleItem.mSelected = true;
                vehicleItem.mVisible = true;
                for(VehicleItem vi: mApp.getLiveManager().getVehicleItemmap().getItems(vehicleItem.getCompanyId())) {
                    if(vi.mClearOthers&&(vi!=vehicleItem)) {
                        vi.mVisible = false;
                    }
                }
                a.dismiss();
            }
        });

        v.findViewById(R.id.alert_dialog_vehicle_selection_button_deselect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Deselect clears the booking's vehicle and this item's selected flag, then calls
                // setInactiveVehiclesInvisible(false) on the live vehicle map.
                mApp.getBookingManager().setSelectedVehicle(null);
                vehicleItem.mSelected = false;
                mApp.getLiveManager().getVehicleItemmap().setInactiveVehiclesInvisible(false);
                a.dismiss();
            }
        });

        // Matching is by vehicle uid: Select shows when nothing or another vehicle is selected,
        // Deselect when this vehicle already is.
        if((mApp.getBookingManager().getSelectedVehicle()==null) || (mApp.getBookingManager().getSelectedVehicle().mVehicleInfo.mUid != vehicleItem.mVehicleInfo.mUid)) {
            v.findViewById(R.id.alert_dialog_vehicle_selection_button_select).setVisibility(View.VISIBLE);
            v.findViewById(R.id.alert_dialog_vehicle_selection_button_deselect).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.alert_dialog_vehicle_selection_button_select).setVisibility(View.GONE);
            v.findViewById(R.id.alert_dialog_vehicle_selection_button_deselect).setVisibility(View.VISIBLE);
        }

        final ImageView imageView = (ImageView)v.findViewById(R.id.alert_dialog_vehicle_selection_image_view_driver);
        final FrameLayout recInfoHolder = (FrameLayout)v.findViewById(R.id.fragment_map_search_card_view_vehicle_round);

        // With driver pictures on, the avatar is fetched by uid and set when it arrives, and a
        // null image hides the round holder; with the setting off the holder is hidden at once.
        if(CyriDorAppSettings.driverPicturesEnabled) {
            mApp.getBookerManager().getDriverAvatar(vehicleItem.mVehicleInfo.mUid, new BookerManager.BookerDriverImageHandler() {
                @Override
                public void onGotDriverImage(Bitmap image) {

                    if (image != null) {
                        imageView.setImageBitmap(image);
                    } else {
                        recInfoHolder.setVisibility(View.GONE);
                    }
                }
            });
        }
        else {
            recInfoHolder.setVisibility(View.GONE);
        }

        a.show();
    }

    /**
     * The cards of the booking flow, each standing for one booking value (see
     * BookingFlowFragmentNew$BookingCard; the payment card is BookingFlowFragmentNew$BookingCardPayment).
     */
    class BookingCardRoute extends BookingFlowFragmentNew$BookingCard {
        BookingCardRoute() {
            super(BookingFlowFragmentNew.this);
            type = BookingFlowFragmentNew$BookingCardType.ROUTE;
        }

        /**
         * Met only when both the pick-up and the destination ride points are valid.
         */
        @Override
        public boolean areConditionsMet() {
            return mApp.getBookingManager().getRidePointFrom().isValid() && mApp.getBookingManager().getRidePointTo().isValid();
        }
    }

    /**
     * Shown only while a vehicle is selected; clicking reopens the selection alert for that
     * vehicle, where it can be deselected.
     */
    class BookingCardSelectedVehicle extends BookingFlowFragmentNew$BookingCard {
        BookingCardSelectedVehicle() {
            super(BookingFlowFragmentNew.this);
            type = BookingFlowFragmentNew$BookingCardType.SELECTED_VEHICLE;
        }

        @Override
        public void onCardClick() {
            showVehicleSelectionAlert(mApp.getBookingManager().getSelectedVehicle());
        }

        @Override
        public boolean shouldShow() {
            return mApp.getBookingManager().getSelectedVehicle() != null;
        }

        @Override
        public boolean isClickable() {
            return true;
        }
    }

    /**
     * Time card; its picker sets the booking's pickup time through setWhen.
     */
    class BookingCardDate extends BookingFlowFragmentNew$BookingCard {
        BookingCardDate() {
            super(BookingFlowFragmentNew.this);
            type = BookingFlowFragmentNew$BookingCardType.TIME;
        }

        /**
         * Picks the pickup time: the next time of day it comes round.
         */
        @Override
        public void onCardClick() {
            // The calendar starts at the moment of the click, so the chosen time is placed on
            // today's date first.
            final java.util.Calendar when = java.util.Calendar.getInstance();
            new android.app.TimePickerDialog(getActivity(), new android.app.TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute) {
                    when.set(java.util.Calendar.HOUR_OF_DAY, hourOfDay);
                    when.set(java.util.Calendar.MINUTE, minute);
                    when.set(java.util.Calendar.SECOND, 0);
                    when.set(java.util.Calendar.MILLISECOND, 0);
                    // At 18:30, picking 07:15 gives today at 07:15, which is past, so a day is
                    // added and the pickup becomes tomorrow at 07:15; picking 19:00 stays today.
                    // With seconds zeroed, picking 18:30 at 18:30:20 also moves to tomorrow.
                    if (when.getTimeInMillis() < System.currentTimeMillis()) {
                        when.add(java.util.Calendar.DATE, 1);
                    }
                    mApp.getBookingManager().setWhen(when.getTimeInMillis());
                }
            }, when.get(java.util.Calendar.HOUR_OF_DAY), when.get(java.util.Calendar.MINUTE), true).show();
        }

        @Override
        public boolean isClickable() {
            return true;
        }
    }

    /**
     * Offers the entries whose results come back through onActivityResult: pick-up info (501),
     * info (502) and flight numbers (503).
     */
    class BookingCardExtra extends BookingFlowFragmentNew$BookingCard {
        BookingCardExtra() {
            super(BookingFlowFragmentNew.this);
            type = BookingFlowFragmentNew$BookingCardType.EXTRA;
        }

        @Override
        public void onCardClick() {
            String[] entries = {getString(R.string.Pick_up_info), getString(R.string.booking_card_info), getString(R.string.booking_card_flight_numbers)};
            new AlertDialog.Builder(getActivity()).setItems(entries, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Entry index 0, 1 or 2 becomes request code 501, 502 or 503, the codes
                    // onActivityResult reads.
                    InfoEntryDialogFragment.newInstance(BookingFlowFragmentNew.this, 501 + which).show(getFragmentManager(), "InfoEntryDialogFragment");
                }
            }).show();
        }

        @Override
        public boolean isClickable() {
            return true;
        }
    }

    /**
     * Provider choice; met when a provider is chosen or a vehicle is selected, the two sources
     * book() takes the company id from.
     */
    class BookingCardCompany extends BookingFlowFragmentNew$BookingCard {
        BookingCardCompany() {
            super(BookingFlowFragmentNew.this);
            type = BookingFlowFragmentNew$BookingCardType.COMPANY;
        }

        /**
         * Loads the providers to choose from while the booking screen is open.
         */
        @Override
        public void subscribe() {
            super.subscribe();
            mApp.getProviderManager().refresh();
        }

        @Override
        public void onCardClick() {
            // Names follow the list's order, so the tapped index maps straight back to the same
            // item in the captured list.
            final java.util.List<ProviderListItem> items = mApp.getProviderManager().getProviderListItems();
            String[] names = new String[items.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = items.get(i).mProvider.mName;
            }
            new AlertDialog.Builder(getActivity()).setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Picking a provider clears the payment method selection first, so a method
                    // chosen under the previous provider is not carried over.
                    mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().clear();
                    mApp.getBookingManager().setProviderListItem(items.get(which));
                }
            }).show();
        }

        @Override
        public boolean isClickable() {
            return true;
        }

        @Override
        public boolean areConditionsMet() {
            return mApp.getBookingManager().getProviderListItem() != null || mApp.getBookingManager().getSelectedVehicle() != null;
        }
    }

    /**
     * Opens the account requirements dialog when the chosen account asks for fields.
     */
    class BookingCardRequirements extends BookingFlowFragmentNew$BookingCard {
        BookingCardRequirements() {
            super(BookingFlowFragmentNew.this);
            type = BookingFlowFragmentNew$BookingCardType.REQUIREMENTS;
        }

        /**
         * Reads the account without a check; isClickable reports true only when a chosen account
         * has requirements.
         */
        @Override
        public void onCardClick() {
            BaseAccount account = mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getAccount();
            PaymentAccountRequirementsDialogFragment.newInstance(account.mId).show(getActivity().getSupportFragmentManager(), "PaymentAccountRequirementsDialogFragment");
        }

        @Override
        public boolean isClickable() {
            BaseAccount account = mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getAccount();
            // Clickable only when an account is chosen and its extra data requirements are not
            // empty.
            return account != null && ExtraDataRequirements.getRequirements(account).hasRequirements();
        }
    }

    /**
     * Overrides nothing beyond its card type.
     */
    class BookingCardEstimatedPrice extends BookingFlowFragmentNew$BookingCard {
        BookingCardEstimatedPrice() {
            super(BookingFlowFragmentNew.this);
            type = BookingFlowFragmentNew$BookingCardType.ESTIMATED_PRICE;
        }
    }

    /**
     * Info card; opens the info entry dialog with code 502 directly, so its result lands in
     * setInfo just like the extra card's second entry.
     */
    class BookingCardInfo extends BookingFlowFragmentNew$BookingCard {
        BookingCardInfo() {
            super(BookingFlowFragmentNew.this);
            type = BookingFlowFragmentNew$BookingCardType.INFO;
        }

        @Override
        public void onCardClick() {
            InfoEntryDialogFragment.newInstance(BookingFlowFragmentNew.this, 502).show(getFragmentManager(), "InfoEntryDialogFragment");
        }

        @Override
        public boolean isClickable() {
            return true;
        }
    }
}
