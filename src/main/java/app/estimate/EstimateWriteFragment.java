/*
 * Runs the estimate-writing screen. It loads one estimate's detail from the server on a worker
 * thread, fills the form through a Handler on the UI thread, and asks the server to recalculate
 * costs after each input change. Most state lives in the estimateArgs Bundle: it starts as the
 * fragment arguments, loadEstimateDetail fills it, the click listener copies widget values into
 * it, and both AsyncTasks merge server results into it. With no EstimateSeq, a four-button dialog
 * is shown first, and onActivityResult loads the EstimateSeq that EstimateCarList returns. Saving
 * posts every field, then opens a preview or returns the Bundle to the caller.
 */
package app.estimate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.ui.PrefsStore;
import app.ui.UiUtils;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.carsearch.CarDetail;
import com.syvanor.mcarman.estimate.EstimateCarList;
import com.syvanor.mcarman.estimate.EstimateView;
import com.syvanor.mcarman.estimate.EstimateWrite;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static app.json.ViewUtils.appendAltInfoAndSuffix;
import static app.json.ViewUtils.appendFormattedLong;
import static app.json.ViewUtils.appendInfoAndSuffix;
import static app.json.ViewUtils.appendTwoAndGet;
import static app.json.ViewUtils.jsonValueMatches;
import static app.json.ViewUtils.parseBundleInt;
import static app.json.ViewUtils.putTrimmedJsonString;
import static app.json.ViewUtils.setTextColorFromBundle;
import static app.json.ViewUtils.storeEditTextValue;
import static app.json.ViewUtils.showTrimmedJsonToast;
import static app.net2.ApiClient.buildMobileUri;
import static app.net2.ApiClient.extractRssArray;
import static app.net2.ApiClient.fetchJsonObject;
import static app.ui.UiUtils.copyMenuArgs;
import static app.ui.UiUtils.getColorButtonRes;

/**
 * Must be created with an arguments Bundle whose MenuColor is a string Color.parseColor accepts,
 * since onCreateView parses it while building the view and throws otherwise.
 */
public class EstimateWriteFragment extends Fragment {

    /**
     * Holds only a reference to the latest background job; each loadEstimate call replaces it with
     * a new Runnable.
     */
    public Runnable carInfoRunnable;
    public Runnable carImageRunnable;
    /**
     * Set from getActivity() in onCreateView and used as the Context for requests, toasts, intents
     * and the result returned on confirm.
     */
    public AppCompatActivity hostActivity;
    /**
     * Built with the fragment, so it is bound to the looper of the thread that constructs the
     * fragment; worker threads send the load result here.
     */
    public EstimateUiHandler uiHandler = new EstimateUiHandler(this);

    /**
     * Passed to appendInfoAndSuffix, and in most requests also to appendAltInfoAndSuffix, whose
     * output starts every request string.
     */
    public PrefsStore loginInfo;

    /**
     * Assigned in onCreateView; the handler and MoveCalcTask write server values into these views,
     * and the click listener reads user choices from them.
     */
    public Button carDetailButton;
    public ImageView carPhotoView;
    public TextView carNameText;
    public TextView carLine1Text;
    public TextView carPriceText;
    public TextView carNoText;
    public EditText contentInput;

    /**
     * Hidden when the loaded CarForm is empty, so the calculation-type pair can then not be
     * switched from the screen.
     */
    public LinearLayout amtGbnLayout;
    public ToggleButton amtGbn1Toggle;
    public ToggleButton amtGbn2Toggle;
    public EditText saleAmtInput;
    public TextView regiAmtText;

    public ToggleButton bondGbn1Toggle;
    public ToggleButton bondGbn2Toggle;
    public EditText bondRateInput;
    public TextView bondRateAmtText;
    public RadioButton bondRadio1;
    public RadioButton bondRadio2;
    public TextView paperAmtText;
    public TextView stampAmtText;
    public EditText changeAmtInput;
    public EditText feeAmtInput;
    public TextView moveAmtText;
    public RadioGroup saleFeeGroup;
    public RadioButton saleFeeRadio1;
    public RadioButton saleFeeRadio2;
    public EditText saleFeeAmtInput;
    public TextView estimatePriceText;
    public Button viewButton;
    public Button calcButton;
    public Button confirmButton;

    /**
     * Single store of estimate state, keyed by names such as SaleAmt or BondRate, all as strings;
     * the request builders send a missing key as an empty field.
     */
    public Bundle estimateArgs = new Bundle();
    /**
     * True until the first loadEstimate call, so onCreateView does not fetch again when only the
     * view is rebuilt.
     */
    public Boolean needsLoad = true;
    /**
     * When true, onCreateView loads again and the handler re-applies the Setting* defaults before
     * recalculating; the handler sets it back to false.
     */
    public Boolean reloadRequested = false;
    /**
     * Remembers whether viewButton or confirmButton started the save, so SaveEstimateTask knows
     * where to go after success; 0 means no save has been started.
     */
    public int pendingButtonId = 0;

    /**
     * Static, so one bitmap is shared by all instances of this fragment; the handler shows it when
     * a message with arg2 equal to 1 arrives.
     */
    public static Bitmap carImageBitmap;

    /**
     * One listener serves every button, toggle and radio button; it tells them apart by view id
     * and stops at the first match.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both buttons send the same save request; only pendingButtonId differs, and it
            // decides what happens after the server replies.
            if (v.getId() == confirmButton.getId() || v.getId() == viewButton.getId()) {
                pendingButtonId = v.getId();
                // Only the content text is read from its widget here; every other value goes out
                // as estimateArgs holds it after the last load or calculation.
                storeEditTextValue(contentInput, estimateArgs, "EstimateContent");
                // Server parameters are joined with the "|:|" separator
                StringBuilder params = new StringBuilder();
                appendInfoAndSuffix(loginInfo, params, "|:|");
                appendAltInfoAndSuffix(loginInfo, params, "|:|");
                // The fields are positional: EstimateSeq, DemoNo, EstimateTitle, EstimateContent,
                // EstimatePrice, then each cost figure, with CalcType last. A null key still adds
                // an empty slot, so with EstimateSeq unset and DemoNo "D1" the text goes on as
                // "|:|D1|:|" and later fields keep their places.
                String estimateSeq = estimateArgs.getString("EstimateSeq");
                params.append(estimateSeq == null ? "" : estimateSeq).append("|:|");
                String demoNo = estimateArgs.getString("DemoNo");
                params.append(demoNo == null ? "" : demoNo).append("|:|");
                String estimateTitle = estimateArgs.getString("EstimateTitle");
                params.append(estimateTitle == null ? "" : estimateTitle).append("|:|");
                String estimateContent = estimateArgs.getString("EstimateContent");
                params.append(estimateContent == null ? "" : estimateContent).append("|:|");
                String estimatePrice = estimateArgs.getString("EstimatePrice");
                params.append(estimatePrice == null ? "" : estimatePrice).append("|:|");
                String saleAmt = estimateArgs.getString("SaleAmt");
                params.append(saleAmt == null ? "" : saleAmt).append("|:|");
                String regiTax = estimateArgs.getString("RegiTax");
                params.append(regiTax == null ? "" : regiTax).append("|:|");
                String buyTax = estimateArgs.getString("BuyTax");
                params.append(buyTax == null ? "" : buyTax).append("|:|");
                String bondGbn = estimateArgs.getString("BondGbn");
                params.append(bondGbn == null ? "" : bondGbn).append("|:|");
                String bondRate = estimateArgs.getString("BondRate");
                params.append(bondRate == null ? "" : bondRate).append("|:|");
                String bondAmtValue = estimateArgs.getString("BondAmt");
                params.append(bondAmtValue == null ? "" : bondAmtValue).append("|:|");
                String bondRateAmt = estimateArgs.getString("BondRateAmt");
                params.append(bondRateAmt == null ? "" : bondRateAmt).append("|:|");
                String paperAmt = estimateArgs.getString("PaperAmt");
                params.append(paperAmt == null ? "" : paperAmt).append("|:|");
                String stampAmt = estimateArgs.getString("StampAmt");
                params.append(stampAmt == null ? "" : stampAmt).append("|:|");
                String changeAmt = estimateArgs.getString("ChangeAmt");
                params.append(changeAmt == null ? "" : changeAmt).append("|:|");
                String feeAmtValue = estimateArgs.getString("FeeAmt");
                params.append(feeAmtValue == null ? "" : feeAmtValue).append("|:|");
                String moveAmt = estimateArgs.getString("MoveAmt");
                params.append(moveAmt == null ? "" : moveAmt).append("|:|");
                String saleFeeAmt = estimateArgs.getString("SaleFeeAmt");
                params.append(saleFeeAmt == null ? "" : saleFeeAmt).append("|:|");
                String calcType = estimateArgs.getString("CalcType");
                // CalcType goes to appendTwoAndGet as the final field with the separator, and its
                // returned string becomes the request parameter; the task reports back in
                // onPostExecute.
                new SaveEstimateTask().execute("isp_MobileEstimateSave_A", appendTwoAndGet(params, calcType == null ? "" : calcType, "|:|"));
                return;
            }
            // Copies the current widget choices into estimateArgs, then asks for a recalculation;
            // MoveCalcTask later overwrites the same keys with the server's figures.
            if (v.getId() == calcButton.getId()) {
                // If neither toggle is checked, CalcType keeps its previous value; BondGbn and
                // SaleFeeGbn below follow the same rule.
                if (amtGbn1Toggle.isChecked()) {
                    estimateArgs.putString("CalcType", "금액");
                } else if (amtGbn2Toggle.isChecked()) {
                    estimateArgs.putString("CalcType", "과표");
                }
                estimateArgs.putString("SaleAmt", saleAmtInput.getText().toString().replace("", ""));
                if (bondGbn1Toggle.isChecked()) {
                    estimateArgs.putString("BondGbn", "지하철");
                } else if (bondGbn2Toggle.isChecked()) {
                    estimateArgs.putString("BondGbn", "지역개발");
                }
                storeEditTextValue(bondRateInput, estimateArgs, "BondRate");
                storeEditTextValue(feeAmtInput, estimateArgs, "FeeAmt");
                if (saleFeeRadio1.isChecked()) {
                    // SaleFeeGbn is sent as the radio button's visible label, so a change to that
                    // label text changes what the server receives.
                    estimateArgs.putString("SaleFeeGbn", saleFeeRadio1.getText().toString());
                } else if (saleFeeRadio2.isChecked()) {
                    estimateArgs.putString("SaleFeeGbn", saleFeeRadio2.getText().toString());
                }
                storeEditTextValue(saleFeeAmtInput, estimateArgs, "SaleFeeAmt");
                calcMove();
                return;
            }
            // A ToggleButton flips its own state before onClick runs, so tapping one that is
            // already checked would clear it. Setting both explicitly keeps exactly one of the
            // pair checked, and then a calculation starts with the new choice.
            if (v.getId() == amtGbn1Toggle.getId()) {
                amtGbn1Toggle.setChecked(true);
                amtGbn2Toggle.setChecked(false);
                calcButton.performClick();
                return;
            }
            if (v.getId() == amtGbn2Toggle.getId()) {
                amtGbn1Toggle.setChecked(false);
                amtGbn2Toggle.setChecked(true);
                calcButton.performClick();
                return;
            }
            if (v.getId() == bondGbn1Toggle.getId()) {
                bondGbn1Toggle.setChecked(true);
                bondGbn2Toggle.setChecked(false);
                calcButton.performClick();
                return;
            }
            if (v.getId() == bondGbn2Toggle.getId()) {
                bondGbn1Toggle.setChecked(false);
                bondGbn2Toggle.setChecked(true);
                calcButton.performClick();
                return;
            }
            // Choosing the first bond option means a rate of "0"; the calc click then stores it as
            // BondRate.
            if (v.getId() == bondRadio1.getId()) {
                bondRateInput.setText("0");
                calcButton.performClick();
                return;
            }
            // Restores the default rate that loadEstimateDetail stored as SettingBondRate, and the
            // calc click stores it as BondRate.
            if (v.getId() == bondRadio2.getId()) {
                bondRateInput.setText(estimateArgs.getString("SettingBondRate"));
                calcButton.performClick();
                return;
            }
            // By the time onClick runs, the radio is already checked and saleFeeGroup's listener
            // has already set the enabled state; this line sets it again from the same check.
            if (v.getId() == saleFeeRadio1.getId()) {
                saleFeeAmtInput.setText(estimateArgs.getString("SettingSaleFeeAmt"));
                saleFeeAmtInput.setEnabled(saleFeeRadio1.isChecked());
                calcButton.performClick();
                return;
            }
            // Choosing the second sale-fee option forces the amount to "0" and locks the field;
            // the amount entered before is not kept.
            if (v.getId() == saleFeeRadio2.getId()) {
                saleFeeAmtInput.setText("0");
                saleFeeAmtInput.setEnabled(saleFeeRadio1.isChecked());
                calcButton.performClick();
                return;
            }
            // Opens the car detail screen with a fresh Bundle that holds only the menu arguments,
            // the title and DemoNo, not the whole estimate.
            if (v.getId() == carDetailButton.getId()) {
                Bundle args = new Bundle();
                copyMenuArgs(args, estimateArgs);
                args.putString("MenuTitle", "상세보기");
                args.putString("DemoNo", estimateArgs.getString("DemoNo"));
                Intent intent = new Intent(hostActivity, CarDetail.class);
                intent.putExtras(args);
                startActivity(intent);
            }
        }
    };

    /**
     * Static, with a WeakReference, so a queued message does not keep the fragment alive; a
     * message that arrives after the fragment is collected is dropped.
     */
    public static class EstimateUiHandler extends Handler {
        public final WeakReference<EstimateWriteFragment> fragmentRef;

        public EstimateUiHandler(EstimateWriteFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        // arg2 == 0 carries the estimate detail result in arg1, arg2 == 1 shows the loaded car image
        @Override
        public void handleMessage(Message msg) {
            EstimateWriteFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            Bitmap bitmap = carImageBitmap;
            // Every message closes the progress indicator that loadEstimate opened, including the
            // image message.
            UiUtils.dismissProgressDelayed();

            if (msg.arg2 == 0) {
                // A negative arg1 comes from loadEstimate when loadEstimateDetail threw, or from
                // loadEstimateDetail itself when errcode was not "0".
                if (msg.arg1 < 0) {
                    Toast.makeText(fragment.hostActivity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                    return;
                }
                // A positive arg1 means the detail row was stored in estimateArgs; 0 (no rows)
                // falls through to the toast below.
                if (msg.arg1 != 0) {
                    fragment.carNameText.setText(fragment.estimateArgs.getString("Car1"));
                    fragment.carLine1Text.setText(fragment.estimateArgs.getString("Car2"));
                    fragment.carPriceText.setText(fragment.estimateArgs.getString("CarPrice"));
                    fragment.carNoText.setText(fragment.estimateArgs.getString("CarNo"));
                    fragment.contentInput.setText(fragment.estimateArgs.getString("EstimateContent"));

                    // Read-only totals are built by appendFormattedLong from the parsed value, nf
                    // and the " 원" suffix. Integer.parseInt needs a plain integer string here:
                    // "1234567" parses, while "" or "1,234,567" throws NumberFormatException.
                    NumberFormat nf = NumberFormat.getNumberInstance();
                    fragment.saleAmtInput.setText(fragment.estimateArgs.getString("SaleAmt"));
                    fragment.regiAmtText.setText(appendFormattedLong(nf, Integer.parseInt(fragment.estimateArgs.getString("RegiAmt")), new StringBuilder(), " 원"));

                    // matches takes a regex, but this plain text makes it a whole-string
                    // comparison; any other BondGbn selects the second toggle. The key must be
                    // present, because the call is made on the returned string.
                    if (fragment.estimateArgs.getString("BondGbn").matches("지하철")) {
                        fragment.bondGbn1Toggle.setChecked(true);
                        fragment.bondGbn2Toggle.setChecked(false);
                    } else {
                        fragment.bondGbn1Toggle.setChecked(false);
                        fragment.bondGbn2Toggle.setChecked(true);
                    }
                    fragment.bondRateInput.setText(fragment.estimateArgs.getString("BondRate"));
                    // A positive BondRate selects the second radio and keeps the rate field
                    // editable; 0 or below selects the first radio and locks the field. For
                    // example, "0" leaves bondRadio1 checked.
                    if (parseBundleInt(fragment.estimateArgs, "BondRate") > 0) {
                        fragment.bondRadio1.setChecked(false);
                        fragment.bondRadio2.setChecked(true);
                        fragment.bondRateInput.setEnabled(true);
                    } else {
                        fragment.bondRadio1.setChecked(true);
                        fragment.bondRadio2.setChecked(false);
                        fragment.bondRateInput.setEnabled(false);
                    }
                    fragment.bondRateAmtText.setText(appendFormattedLong(nf, Integer.parseInt(fragment.estimateArgs.getString("BondRateAmt")), new StringBuilder(), " 원"));
                    fragment.paperAmtText.setText(appendFormattedLong(nf, Integer.parseInt(fragment.estimateArgs.getString("PaperAmt")), new StringBuilder(), " 원"));
                    fragment.stampAmtText.setText(appendFormattedLong(nf, Integer.parseInt(fragment.estimateArgs.getString("StampAmt")), new StringBuilder(), " 원"));
                    fragment.changeAmtInput.setText(fragment.estimateArgs.getString("ChangeAmt"));
                    fragment.feeAmtInput.setText(fragment.estimateArgs.getString("FeeAmt"));
                    fragment.moveAmtText.setText(appendFormattedLong(nf, Integer.parseInt(fragment.estimateArgs.getString("MoveAmt")), new StringBuilder(), " 원"));
                    fragment.saleFeeAmtInput.setText(fragment.estimateArgs.getString("SaleFeeAmt"));
                    // Same rule for the sale fee: a positive SaleFeeAmt selects the first option
                    // and unlocks the amount; otherwise the second option is checked and the field
                    // is locked.
                    if (parseBundleInt(fragment.estimateArgs, "SaleFeeAmt") > 0) {
                        fragment.saleFeeRadio1.setChecked(true);
                        fragment.saleFeeAmtInput.setEnabled(true);
                    } else {
                        fragment.saleFeeRadio2.setChecked(true);
                        fragment.saleFeeAmtInput.setEnabled(false);
                    }
                    fragment.estimatePriceText.setText(appendFormattedLong(nf, Integer.parseInt(fragment.estimateArgs.getString("EstimatePrice")), new StringBuilder(), " 원"));

                    // An empty CarForm hides the calculation-type pair. Otherwise a CalcType equal
                    // to the first label checks the first toggle, and any other value checks the
                    // second.
                    if (fragment.estimateArgs.getString("CarForm").matches("")) {
                        fragment.amtGbnLayout.setVisibility(View.GONE);
                    } else {
                        fragment.amtGbnLayout.setVisibility(View.VISIBLE);
                        if (fragment.estimateArgs.getString("CalcType").matches("금액")) {
                            fragment.amtGbn1Toggle.setChecked(true);
                            fragment.amtGbn2Toggle.setChecked(false);
                        } else {
                            fragment.amtGbn1Toggle.setChecked(false);
                            fragment.amtGbn2Toggle.setChecked(true);
                        }
                    }

                    // CarImageLoader gets this fragment and runs on its own named thread, in
                    // parallel with the calculation started below.
                    fragment.carImageRunnable = new CarImageLoader(fragment);
                    new Thread(null, fragment.carImageRunnable, "viewCarImage_Background").start();

                    // An EstimatePrice of 0 leads to seeding: the form and estimateArgs take
                    // DemoAmt and the Setting* defaults, CalcType is set to the first label, and
                    // calcMove computes the figures.
                    if (parseBundleInt(fragment.estimateArgs, "EstimatePrice") == 0) {
                        fragment.saleAmtInput.setText(fragment.estimateArgs.getString("DemoAmt"));
                        // For example, SettingBondRate "0" checks bondRadio1 and locks the rate
                        // field, while "12" checks bondRadio2 and unlocks it.
                        RadioButton targetRadio = parseBundleInt(fragment.estimateArgs, "SettingBondRate") == 0 ? fragment.bondRadio1 : fragment.bondRadio2;
                        targetRadio.setChecked(true);
                        fragment.bondRateInput.setEnabled(parseBundleInt(fragment.estimateArgs, "SettingBondRate") > 0);
                        fragment.bondRateInput.setText(fragment.estimateArgs.getString("SettingBondRate"));
                        fragment.feeAmtInput.setText(fragment.estimateArgs.getString("SettingFeeAmt"));
                        if (parseBundleInt(fragment.estimateArgs, "SettingSaleFeeAmt") > 0) {
                            fragment.saleFeeRadio1.setChecked(true);
                            fragment.estimateArgs.putString("SaleFeeGbn", fragment.saleFeeRadio1.getText().toString());
                        } else {
                            fragment.saleFeeRadio2.setChecked(true);
                            fragment.estimateArgs.putString("SaleFeeGbn", fragment.saleFeeRadio2.getText().toString());
                        }
                        fragment.saleFeeAmtInput.setEnabled(parseBundleInt(fragment.estimateArgs, "SettingSaleFeeAmt") > 0);
                        fragment.saleFeeAmtInput.setText(fragment.estimateArgs.getString("SettingSaleFeeAmt"));
                        // Both the widgets and estimateArgs are updated, because calcMove reads
                        // only estimateArgs.
                        fragment.estimateArgs.putString("SaleAmt", fragment.estimateArgs.getString("DemoAmt"));
                        fragment.estimateArgs.putString("BondRate", fragment.estimateArgs.getString("SettingBondRate"));
                        fragment.estimateArgs.putString("FeeAmt", fragment.estimateArgs.getString("SettingFeeAmt"));
                        fragment.estimateArgs.putString("SaleFeeAmt", fragment.estimateArgs.getString("SettingSaleFeeAmt"));
                        fragment.estimateArgs.putString("CalcType", "금액");
                    } else {
                        // An estimate that already has a price, shown without a reload request,
                        // keeps its stored figures and skips the recalculation.
                        if (!fragment.reloadRequested) {
                            return;
                        }
                        fragment.reloadRequested = false;
                        // On reload, defaults are re-applied only where the current option uses
                        // them: the bond rate when bondRadio2 is checked, and the sale fee when
                        // saleFeeRadio1 is. FeeAmt is always reset, and its field is refreshed
                        // from the calculation result.
                        if (fragment.bondRadio2.isChecked()) {
                            fragment.bondRateInput.setText(fragment.estimateArgs.getString("SettingBondRate"));
                            fragment.estimateArgs.putString("BondRate", fragment.estimateArgs.getString("SettingBondRate"));
                        }
                        fragment.estimateArgs.putString("FeeAmt", fragment.estimateArgs.getString("SettingFeeAmt"));
                        if (fragment.saleFeeRadio1.isChecked()) {
                            fragment.saleFeeAmtInput.setText(fragment.estimateArgs.getString("SettingSaleFeeAmt"));
                            fragment.estimateArgs.putString("SaleFeeAmt", fragment.estimateArgs.getString("SettingSaleFeeAmt"));
                        }
                    }
                    // Reached for seeded estimates and for reloads; MoveCalcTask then replaces the
                    // stored figures with the server's.
                    fragment.calcMove();
                    return;
                }
                // Reached for arg1 equal to 0, where errcode was "0" but no row came back.
                Toast.makeText(fragment.hostActivity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG).show();
                return;
            }

            // The bitmap is read from the static field at this moment, so the handler shows
            // whatever was stored last.
            if (msg.arg2 == 1) {
                fragment.carPhotoView.setImageBitmap(carImageBitmap);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.st_estimatewritefragment, container, false);
        // The cast throws unless the host is an AppCompatActivity; onActivityResult further needs
        // it to be an EstimateWrite.
        hostActivity = (AppCompatActivity) getActivity();
        loginInfo = new PrefsStore(hostActivity.getApplicationContext());

        carDetailButton = view.findViewById(R.id.button_EstimateWriteFragment_CarDetail);
        carPhotoView = view.findViewById(R.id.imageview_EstimateWriteFragment_CarPhoto);
        carNameText = view.findViewById(R.id.textview_EstimateWriteFragment_CarName);
        carNoText = view.findViewById(R.id.textview_EstimateWriteFragment_CarNo);
        carLine1Text = view.findViewById(R.id.textview_EstimateWriteFragment_CarLine1);
        carPriceText = view.findViewById(R.id.textview_EstimateWriteFragment_CarPrice);
        amtGbnLayout = view.findViewById(R.id.linearlayout_EstimateWriteFragment_AmtGbn);
        amtGbn1Toggle = view.findViewById(R.id.togglebutton_EstimateWriteFragment_AmtGbn1);
        amtGbn2Toggle = view.findViewById(R.id.togglebutton_EstimateWriteFragment_AmtGbn2);
        saleAmtInput = view.findViewById(R.id.edittext_EstimateWriteFragment_SaleAmt);
        regiAmtText = view.findViewById(R.id.textview_EstimateWriteFragment_RegiAmt);
        bondGbn1Toggle = view.findViewById(R.id.togglebutton_EstimateWriteFragment_BondGbn1);
        bondGbn2Toggle = view.findViewById(R.id.togglebutton_EstimateWriteFragment_BondGbn2);
        bondRateInput = view.findViewById(R.id.edittext_EstimateWriteFragment_BondRate);
        bondRadio1 = view.findViewById(R.id.radiobutton_EstimateWriteFragment_Bond1);
        bondRadio2 = view.findViewById(R.id.radiobutton_EstimateWriteFragment_Bond2);
        // setButtonTintList exists only from API 21, so older devices keep the default radio
        // colors. Unchecked buttons are grey, and checked ones use MenuColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ColorStateList stateList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked},
                            new int[]{android.R.attr.state_checked}
                    },
                    new int[]{
                            Color.parseColor("#CCCCCC"),
                            Color.parseColor(estimateArgs.getString("MenuColor"))
                    }
            );
            bondRadio1.setButtonTintList(stateList);
            bondRadio2.setButtonTintList(stateList);
            bondRadio1.invalidate();
            bondRadio2.invalidate();
        }
        bondRateAmtText = view.findViewById(R.id.textview_EstimateWriteFragment_BondRateAmt);
        paperAmtText = view.findViewById(R.id.textview_EstimateWriteFragment_PaperAmt);
        stampAmtText = view.findViewById(R.id.textview_EstimateWriteFragment_StampAmt);
        changeAmtInput = view.findViewById(R.id.edittext_EstimateWriteFragment_ChangeAmt);
        feeAmtInput = view.findViewById(R.id.edittext_EstimateWriteFragment_FeeAmt);
        moveAmtText = view.findViewById(R.id.textview_EstimateWriteFragment_MoveAmt);
        saleFeeGroup = view.findViewById(R.id.radiogroup_EstimateWriteFragment_SaleFeeGbn);
        saleFeeRadio1 = view.findViewById(R.id.radiobutton_EstimateWriteFragment_SaleFeeGbn1);
        saleFeeRadio2 = view.findViewById(R.id.radiobutton_EstimateWriteFragment_SaleFeeGbn2);
        // The same grey and MenuColor tint, applied to the sale-fee radios.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ColorStateList stateList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked},
                            new int[]{android.R.attr.state_checked}
                    },
                    new int[]{
                            Color.parseColor("#CCCCCC"),
                            Color.parseColor(estimateArgs.getString("MenuColor"))
                    }
            );
            saleFeeRadio1.setButtonTintList(stateList);
            saleFeeRadio2.setButtonTintList(stateList);
            saleFeeRadio1.invalidate();
            saleFeeRadio2.invalidate();
        }
        saleFeeAmtInput = view.findViewById(R.id.edittext_EstimateWriteFragment_SaleFeeAmt);
        estimatePriceText = view.findViewById(R.id.textview_EstimateWriteFragment_EstimatePrice);
        contentInput = view.findViewById(R.id.edittext_EstimateWriteFragment_Content);
        viewButton = view.findViewById(R.id.button_EstimateWriteFragment_View);
        calcButton = view.findViewById(R.id.button_EstimateWriteFragment_Calc);
        confirmButton = view.findViewById(R.id.button_EstimateWriteFragment_Confirm);

        // Runs on every check change in the group, including the handler's setChecked calls. The
        // second option zeroes and locks the amount, and the first unlocks it.
        saleFeeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (saleFeeRadio1.isChecked()) {
                saleFeeAmtInput.setEnabled(true);
                return;
            }
            if (saleFeeRadio2.isChecked()) {
                saleFeeAmtInput.setText("0");
                saleFeeAmtInput.setEnabled(false);
            }
        });

        setTextColorFromBundle(estimateArgs, "MenuColor", carNoText);
        setTextColorFromBundle(estimateArgs, "MenuColor", estimatePriceText);

        // The first option of each pair is the default until loaded data says otherwise.
        amtGbn1Toggle.setChecked(true);
        bondGbn1Toggle.setChecked(true);

        amtGbn1Toggle.setOnClickListener(clickListener);
        amtGbn2Toggle.setOnClickListener(clickListener);
        carDetailButton.setOnClickListener(clickListener);
        bondGbn1Toggle.setOnClickListener(clickListener);
        bondGbn2Toggle.setOnClickListener(clickListener);
        bondRadio1.setOnClickListener(clickListener);
        bondRadio2.setOnClickListener(clickListener);
        saleFeeRadio1.setOnClickListener(clickListener);
        saleFeeRadio2.setOnClickListener(clickListener);
        viewButton.setOnClickListener(clickListener);
        calcButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);

        String estimateSeq = estimateArgs.getString("EstimateSeq");
        // matches("") is true only for an empty string, so a missing or empty EstimateSeq shows
        // the dialog instead of loading.
        if ((estimateSeq == null ? "" : estimateSeq).matches("")) {
            // The dialog cannot be dismissed with back or an outside touch; each button's listener
            // receives this fragment and the dialog.
            Dialog dialog = new Dialog(hostActivity, R.style.myDialog);
            LayoutInflater dialogInflater = LayoutInflater.from(hostActivity);
            View dialogView = dialogInflater.inflate(R.layout.st_dialogestimate, null);
            dialogView.setBackgroundColor(Color.parseColor(estimateArgs.getString("MenuColor")));
            dialog.setContentView(dialogView);
            dialog.setCancelable(false);

            TextView titleText = dialogView.findViewById(R.id.textview_CoDialog_Title);
            titleText.setText(estimateArgs.getString("MenuTitle"));
            titleText.setTextColor(Color.parseColor(estimateArgs.getString("MenuColor")));
            ImageButton closeButton = dialogView.findViewById(R.id.imagebutton_CoDialog_Close);
            closeButton.setBackgroundColor(Color.parseColor(estimateArgs.getString("MenuColor")));
            closeButton.setOnClickListener(new EstimateWriteCancelListener(this, dialog));

            Button searchButton1 = dialogView.findViewById(R.id.button_CoDialog_Search1);
            searchButton1.setBackgroundResource(getColorButtonRes(estimateArgs.getString("MenuColorText")));
            searchButton1.setOnClickListener(new EstimateCarSearchClickListener(this, dialog));

            Button searchButton2 = dialogView.findViewById(R.id.button_CoDialog_Search2);
            searchButton2.setBackgroundResource(getColorButtonRes(estimateArgs.getString("MenuColorText")));
            searchButton2.setOnClickListener(new AdDialogClickListener(this, dialog));

            Button searchButton3 = dialogView.findViewById(R.id.button_CoDialog_Search3);
            searchButton3.setBackgroundResource(getColorButtonRes(estimateArgs.getString("MenuColorText")));
            searchButton3.setOnClickListener(new CarSearch3Listener(this, dialog));

            Button searchButton4 = dialogView.findViewById(R.id.button_CoDialog_Search4);
            searchButton4.setBackgroundResource(getColorButtonRes(estimateArgs.getString("MenuColorText")));
            searchButton4.setOnClickListener(new CarSearch4Listener(this, dialog));

            dialog.show();
        } else if (needsLoad || reloadRequested) {
            loadEstimate();
        }

        return view;
    }

    /**
     * Stores SelectGbn, then sends the whole estimateArgs to EstimateCarList; request code 1 is
     * the value onActivityResult checks.
     */
    public static void openCarList(EstimateWriteFragment fragment, String selectGbn) {
        fragment.estimateArgs.putString("SelectGbn", selectGbn);
        Intent intent = new Intent(fragment.hostActivity, EstimateCarList.class);
        intent.putExtras(fragment.estimateArgs);
        fragment.startActivityForResult(intent, 1);
    }

    /**
     * Runs on the worker thread started by loadEstimate. It returns 1 after copying the first row
     * into estimateArgs, 0 when errcode is "0" but no rows came back, and -1 for any other errcode
     * after a toast of errmsg. A JSONException while reading the row reaches the caller.
     */
    public static int loadEstimateDetail(EstimateWriteFragment fragment) throws JSONException {
        StringBuilder params = new StringBuilder();
        appendInfoAndSuffix(fragment.loginInfo, params, "|:|");
        appendAltInfoAndSuffix(fragment.loginInfo, params, "|:|");
        String estimateSeq = fragment.estimateArgs.getString("EstimateSeq");
        // The request is the two login blocks followed by EstimateSeq, which becomes an empty
        // field when unset.
        String paramValue = appendTwoAndGet(params, estimateSeq == null ? "" : estimateSeq, "|:|");
        JSONObject responseObj = fetchJsonObject(buildMobileUri(fragment.hostActivity, "isp_MobileEstimateDetail_Q", paramValue));
        int result = 1;
        if (jsonValueMatches(responseObj, "errcode", "0")) {
            JSONArray array = extractRssArray(responseObj);
            if (array != null && array.length() != 0) {
                // Only the first row is read; each JSON key is copied under a capitalized Bundle
                // key, for example "saleamt" into SaleAmt, before the handler reads them.
                JSONObject common = array.getJSONObject(0);
                putTrimmedJsonString(common, "estimatetitle", fragment.estimateArgs, "EstimateTitle");
                putTrimmedJsonString(common, "estimatecontent", fragment.estimateArgs, "EstimateContent");
                putTrimmedJsonString(common, "demono", fragment.estimateArgs, "DemoNo");
                putTrimmedJsonString(common, "carno", fragment.estimateArgs, "CarNo");
                putTrimmedJsonString(common, "car1", fragment.estimateArgs, "Car1");
                putTrimmedJsonString(common, "car2", fragment.estimateArgs, "Car2");
                putTrimmedJsonString(common, "car3", fragment.estimateArgs, "Car3");
                putTrimmedJsonString(common, "carprice", fragment.estimateArgs, "CarPrice");
                putTrimmedJsonString(common, "carimg", fragment.estimateArgs, "CarImg");
                putTrimmedJsonString(common, "demoamt", fragment.estimateArgs, "DemoAmt");
                putTrimmedJsonString(common, "saleamt", fragment.estimateArgs, "SaleAmt");
                putTrimmedJsonString(common, "regitax", fragment.estimateArgs, "RegiTax");
                putTrimmedJsonString(common, "buytax", fragment.estimateArgs, "BuyTax");
                putTrimmedJsonString(common, "regiamt", fragment.estimateArgs, "RegiAmt");
                putTrimmedJsonString(common, "bondgbn", fragment.estimateArgs, "BondGbn");
                putTrimmedJsonString(common, "bondrate", fragment.estimateArgs, "BondRate");
                putTrimmedJsonString(common, "bondamt", fragment.estimateArgs, "BondAmt");
                putTrimmedJsonString(common, "bondrateamt", fragment.estimateArgs, "BondRateAmt");
                putTrimmedJsonString(common, "paperamt", fragment.estimateArgs, "PaperAmt");
                putTrimmedJsonString(common, "stampamt", fragment.estimateArgs, "StampAmt");
                putTrimmedJsonString(common, "changeamt", fragment.estimateArgs, "ChangeAmt");
                putTrimmedJsonString(common, "feeamt", fragment.estimateArgs, "FeeAmt");
                putTrimmedJsonString(common, "moveamt", fragment.estimateArgs, "MoveAmt");
                putTrimmedJsonString(common, "salefeeamt", fragment.estimateArgs, "SaleFeeAmt");
                putTrimmedJsonString(common, "estimateprice", fragment.estimateArgs, "EstimatePrice");
                putTrimmedJsonString(common, "settingbondrate", fragment.estimateArgs, "SettingBondRate");
                putTrimmedJsonString(common, "settingfeeamt", fragment.estimateArgs, "SettingFeeAmt");
                putTrimmedJsonString(common, "settingsalefeeamt", fragment.estimateArgs, "SettingSaleFeeAmt");
                putTrimmedJsonString(common, "carform", fragment.estimateArgs, "CarForm");
                putTrimmedJsonString(common, "calctype", fragment.estimateArgs, "CalcType");
            } else {
                result = 0;
            }
        } else {
            showTrimmedJsonToast(responseObj, "errmsg", fragment.hostActivity, Toast.LENGTH_LONG);
            result = -1;
        }
        return result;
    }

    /**
     * Starts the detail load on a background thread and shows the progress indicator. Every path
     * in the Runnable sends a message with arg2 equal to 0, so the handler always gets the chance
     * to close the indicator.
     */
    public void loadEstimate() {
        // Cleared before the thread starts, so a rebuilt view does not start a second load of the
        // same estimate.
        needsLoad = false;
        carInfoRunnable = new Runnable() {
            @Override
            public void run() {
                int result;
                try {
                    result = loadEstimateDetail(EstimateWriteFragment.this);
                } catch (Exception e) {
                    Message message = Message.obtain();
                    message.arg1 = -1;
                    message.arg2 = 0;
                    message.obj = e.getMessage();
                    uiHandler.sendMessage(message);
                    return;
                }
                Message message = Message.obtain();
                message.arg1 = result;
                message.arg2 = 0;
                uiHandler.sendMessage(message);
            }
        };
        new Thread(null, carInfoRunnable, "viewCarInfo_Background").start();
        UiUtils.showProgress(hostActivity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_OK a chosen car brings back an EstimateSeq, which is then
        // loaded. A cancel, or no data, finishes the host EstimateWrite screen.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Bundle returnedValues = data.getExtras();
                // The returned EstimateSeq replaces the current one, and loadEstimate then fills
                // the form for it.
                estimateArgs.putString("EstimateSeq", returnedValues.getString("EstimateSeq"));
                loadEstimate();
                return;
            }
            ((EstimateWrite) hostActivity).finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments Bundle itself becomes the state store, so arguments must be set before the
        // fragment is added; later writes to estimateArgs land in that same object.
        estimateArgs = getArguments();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sends the current inputs for recalculation. Unlike the save request, only the first login
     * block is included, followed by EstimateSeq, DemoNo, SaleAmt, BondGbn, BondRate, FeeAmt,
     * SaleFeeGbn, SaleFeeAmt and CalcType. With SaleAmt "25000000" and BondGbn unset, the text
     * holds "25000000|:||:|".
     */
    public final void calcMove() {
        StringBuilder params = new StringBuilder();
        appendInfoAndSuffix(loginInfo, params, "|:|");
        String estimateSeq = estimateArgs.getString("EstimateSeq");
        params.append(estimateSeq == null ? "" : estimateSeq).append("|:|");
        String demoNo = estimateArgs.getString("DemoNo");
        params.append(demoNo == null ? "" : demoNo).append("|:|");
        String saleAmt = estimateArgs.getString("SaleAmt");
        params.append(saleAmt == null ? "" : saleAmt).append("|:|");
        String bondGbn = estimateArgs.getString("BondGbn");
        params.append(bondGbn == null ? "" : bondGbn).append("|:|");
        String bondRate = estimateArgs.getString("BondRate");
        params.append(bondRate == null ? "" : bondRate).append("|:|");
        String feeAmt = estimateArgs.getString("FeeAmt");
        params.append(feeAmt == null ? "" : feeAmt).append("|:|");
        String saleFeeGbn = estimateArgs.getString("SaleFeeGbn");
        params.append(saleFeeGbn == null ? "" : saleFeeGbn).append("|:|");
        String saleFeeAmt = estimateArgs.getString("SaleFeeAmt");
        params.append(saleFeeAmt == null ? "" : saleFeeAmt).append("|:|");
        String calcType = estimateArgs.getString("CalcType");
        new MoveCalcTask().execute("isp_MobileEstimateMoveCalc", appendTwoAndGet(params, calcType == null ? "" : calcType, "|:|"));
    }

    /**
     * Raw AsyncTask. doInBackground returns a boxed Integer: 1 when saved, 0 for no row or a
     * non-zero errcode, -1 on any exception. onPostExecute casts it back.
     */
    public class SaveEstimateTask extends AsyncTask {
        /**
         * Filled only on success, with EstimateSeq, EstimateTitle and SNSImage, so merging it
         * after a failure changes nothing.
         */
        private final Bundle resultArgs = new Bundle();

        public SaveEstimateTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object[] params) {
            String procName = (String) params[0];
            String paramValue = (String) params[1];
            JSONObject responseObj = fetchJsonObject(buildMobileUri(hostActivity, procName, paramValue));
            try {
                // A missing errcode, or a null response object, throws here and ends as -1 in the
                // catch.
                if (responseObj.getString("errcode").trim().matches("0")) {
                    JSONArray array = extractRssArray(responseObj);
                    if (array == null || array.length() == 0) {
                        return 0;
                    }
                    JSONObject common = array.getJSONObject(0);
                    resultArgs.putString("EstimateSeq", common.getString("estimateseq").trim());
                    resultArgs.putString("EstimateTitle", common.getString("estimatetitle").trim());
                    resultArgs.putString("SNSImage", common.getString("snsimage").trim());
                    return 1;
                }
            } catch (Exception e) {
                return -1;
            }
            // Reached when errcode is not "0"; this returns 0, so no toast is shown.
            return 0;
        }

        @Override
        public void onPostExecute(Object result) {
            Integer resultCode = (Integer) result;
            // Merging first puts the returned EstimateSeq into estimateArgs, so any later save
            // sends it.
            estimateArgs.putAll(resultArgs);
            // A zero result changes nothing on screen; a negative one shows an error toast.
            if (resultCode < 0) {
                Toast.makeText(hostActivity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
            }
            if (resultCode > 0) {
                // The view button opens the preview with the whole Bundle and keeps this screen
                // open; the confirm button returns the Bundle to the caller and closes the host.
                if (pendingButtonId == viewButton.getId()) {
                    Intent intent = new Intent(hostActivity, EstimateView.class);
                    intent.putExtras(estimateArgs);
                    startActivity(intent);
                } else if (pendingButtonId == confirmButton.getId()) {
                    Intent intent = new Intent();
                    intent.putExtras(estimateArgs);
                    // The caller gets all of estimateArgs, including the
                    // returned EstimateSeq and SNSImage.
                    hostActivity.setResult(Activity.RESULT_OK, intent);
                    hostActivity.finish();
                }
                super.onPostExecute(result);
                return;
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Uses the same result codes as SaveEstimateTask. On success each cost figure, plus AreaDebt
     * and SubDebt, replaces the matching value in estimateArgs.
     */
    public class MoveCalcTask extends AsyncTask {
        private final Bundle resultArgs = new Bundle();

        public MoveCalcTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object[] params) {
            String procName = (String) params[0];
            String paramValue = (String) params[1];
            JSONObject responseObj = fetchJsonObject(buildMobileUri(hostActivity, procName, paramValue));
            try {
                // A non-zero errcode gives 0 and leaves the screen unchanged; a row missing any
                // listed key throws JSONException and gives -1.
                if (responseObj.getString("errcode").trim().matches("0")) {
                    JSONArray array = extractRssArray(responseObj);
                    if (array == null || array.length() == 0) {
                        return 0;
                    }
                    JSONObject common = array.getJSONObject(0);
                    resultArgs.putString("SaleAmt", common.getString("saleamt").trim());
                    resultArgs.putString("RegiTax", common.getString("regitax").trim());
                    resultArgs.putString("BuyTax", common.getString("buytax").trim());
                    resultArgs.putString("RegiAmt", common.getString("regiamt").trim());
                    resultArgs.putString("AreaDebt", common.getString("areadebt").trim());
                    resultArgs.putString("SubDebt", common.getString("subdebt").trim());
                    resultArgs.putString("BondRate", common.getString("bondrate").trim());
                    resultArgs.putString("BondGbn", common.getString("bondgbn").trim());
                    resultArgs.putString("BondAmt", common.getString("bondamt").trim());
                    resultArgs.putString("BondRateAmt", common.getString("bondrateamt").trim());
                    resultArgs.putString("PaperAmt", common.getString("paperamt").trim());
                    resultArgs.putString("StampAmt", common.getString("stampamt").trim());
                    resultArgs.putString("ChangeAmt", common.getString("changeamt").trim());
                    resultArgs.putString("FeeAmt", common.getString("feeamt").trim());
                    resultArgs.putString("MoveAmt", common.getString("moveamt").trim());
                    resultArgs.putString("SaleFeeGbn", common.getString("salefeegbn").trim());
                    resultArgs.putString("SaleFeeAmt", common.getString("salefeeamt").trim());
                    resultArgs.putString("EstimatePrice", common.getString("estimateprice").trim());
                    return 1;
                }
            } catch (Exception e) {
                return -1;
            }
            return 0;
        }

        @Override
        public void onPostExecute(Object result) {
            Integer resultCode = (Integer) result;
            // resultArgs stays empty unless the call succeeded, so on 0 or -1 both estimateArgs
            // and the widgets keep their values and no message is shown.
            estimateArgs.putAll(resultArgs);
            if (resultCode > 0) {
                // Uses the sale amount field's window token to hide the soft keyboard after a
                // successful calculation.
                InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(saleAmtInput.getWindowToken(), 0);
                NumberFormat nf = NumberFormat.getNumberInstance();
                // Editable fields get the raw strings, so a later calculation or save sends them
                // back as received. Read-only totals get formatted text, and each of those keys
                // must parse: "0" works, while "" throws NumberFormatException.
                saleAmtInput.setText(estimateArgs.getString("SaleAmt"));
                regiAmtText.setText(appendFormattedLong(nf, Integer.parseInt(estimateArgs.getString("RegiAmt")), new StringBuilder(), " 원"));
                bondRateInput.setText(estimateArgs.getString("BondRate"));
                bondRateAmtText.setText(appendFormattedLong(nf, Integer.parseInt(estimateArgs.getString("BondRateAmt")), new StringBuilder(), " 원"));
                paperAmtText.setText(appendFormattedLong(nf, Integer.parseInt(estimateArgs.getString("PaperAmt")), new StringBuilder(), " 원"));
                stampAmtText.setText(appendFormattedLong(nf, Integer.parseInt(estimateArgs.getString("StampAmt")), new StringBuilder(), " 원"));
                changeAmtInput.setText(estimateArgs.getString("ChangeAmt"));
                feeAmtInput.setText(estimateArgs.getString("FeeAmt"));
                moveAmtText.setText(appendFormattedLong(nf, Integer.parseInt(estimateArgs.getString("MoveAmt")), new StringBuilder(), " 원"));
                saleFeeAmtInput.setText(estimateArgs.getString("SaleFeeAmt"));
                estimatePriceText.setText(appendFormattedLong(nf, Integer.parseInt(estimateArgs.getString("EstimatePrice")), new StringBuilder(), " 원"));
            }
            super.onPostExecute(result);
        }
    }
}
