/*
 * Exercises the dealer ledger of menu 1020 end to end: registering, editing and deleting cars,
 * adding, editing and deleting income and expense lines, linking sellers and buyers, the customer
 * book and the period report. Tests log in through the stored auto-login of startMainAs and open
 * the ledger with openLedger. They move between screens with start, next and pick, which check the
 * pending intent before the started activity is used. The car detail is kept as an
 * ActivityController, so comeBack can pause and resume it as when the user returns from a child
 * screen. Dialogs, spinners and date pickers go through static helpers, some of them public and
 * imported by other test classes.
 */
package com.syvanor.mcarman.ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syvanor.mcarman.AppCase;
import com.syvanor.mcarman.Main;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.CarNoSearchList;
import com.syvanor.mcarman.common.SectionList;
import com.syvanor.mcarman.common.SingleList;
import com.syvanor.mcarman.melvovex.CarCustomerDetail;
import com.syvanor.mcarman.melvovex.CarCustomerInput;
import com.syvanor.mcarman.melvovex.CarCustomerMain;
import com.syvanor.mcarman.melvovex.CarCustomerView;
import com.syvanor.mcarman.melvovex.MelvoVexDetail;
import com.syvanor.mcarman.melvovex.MelvoVexMain;
import com.syvanor.mcarman.melvovex.MelvoVexManage;
import com.syvanor.mcarman.melvovex.MelvoVexMoneyInput;
import com.syvanor.mcarman.melvovex.MelvoVexMoneyModify;
import com.syvanor.mcarman.melvovex.MelvoVexRegi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.List;

import app.melvovex.ui.CarCustomerListFragment;
import app.melvovex.ui.CustomerDetailFragment;
import app.melvovex.ui.MelvoVexDetailFragment;
import app.melvovex.ui.MelvoVexMainFragment;
import app.melvovex.ui.MelvoVexManageFragment;
import app.melvovex.ui.MelvoVexRegiFragment;
import app.melvovex.ui.MoneyInputFragment;
import app.ui.PrefsStore;
import datepicker.DatePickerDialog;

/** Jobs 61-68: the dealer ledger (menu 1020) of dealer 10001, against the backend replacement. */
public class LedgerTest extends AppCase {

    /** Spinners tell their listener of a selection at the next layout, as on a device (not at once). */
    @Before
    public void realSpinners() {
        // Set before each test and cleared after it, so the property affects only this class's
        // tests in the shared JVM.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void plainSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Starts the app with the member's stored auto-login, as after "자동로그인" at the login screen. */
    public static Main startMainAs(String mobileNo, String pass) {
        PrefsStore prefs = new PrefsStore(org.robolectric.RuntimeEnvironment.getApplication());
        // The values are committed before startMain runs, so the auto-login finds them at
        // start-up.
        prefs.editor.putString("autologin", "Y").putString("mobileno", mobileNo).putString("loginpass", pass).commit();
        Main main = startMain();
        // The login counts as done once getLoginYn reads Y.
        waitFor("the login", () -> "Y".equals(prefs.getLoginYn()));
        return main;
    }

    /** Starts what from started and keeps its controller (to pause and resume it as the user comes back). */
    public static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so two starts in a row are taken
        // in order.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start, post-create, resume and visible, so the returned controller is
        // already resumed.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The user leaves the screen started from it and comes back. */
    public static void comeBack(ActivityController<?> to) {
        // Pause followed by resume runs onPause and onResume without a stop; the tests rely on
        // this resume to see the detail reload its sums and state.
        to.pause().resume();
    }

    public static void click(AdapterView<?> list, String text) {
        // Each row view is made fresh from the adapter and its texts are searched; the first row
        // containing the text is clicked, with its position also passed as the id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        // The failure message lists every row's text, so a missing entry shows what was there
        // instead.
        throw new AssertionError("no row with " + text + " in\n" + rows(list));
    }

    public static String rows(AdapterView<?> list) {
        StringBuilder sb = new StringBuilder();
        // A missing adapter gives an empty string; rows are separated by a -- line, and a caller
        // can match a text followed by a newline, as with the plate in the first test.
        if (list.getAdapter() != null) for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(texts(list.getAdapter().getView(i, null, list))).append("--\n");
        return sb.toString();
    }

    /** Opens the picker host started for a result, taps the row with text and hands the result back. */
    public static void pick(Activity host, Class<? extends Activity> type, int listId, String text) {
        // The picker's intent is consumed and its class checked before the picker is built with
        // it.
        ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(type.getName(), asked.intent.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(type, asked.intent).setup().get();
        AdapterView<?> list = picker.findViewById(listId);
        // Waits until the list has rows and one of them contains the text before clicking it.
        waitFor("the rows of " + type.getSimpleName(), () -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && rows(list).contains(text));
        click(list, text);
        // The picker's own result code and intent are handed back to host as if the picker had
        // finished, and the looper then runs host's result handling.
        shadowOf(host).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The newest dialog of the app's own kind (title, message, buttons) that is showing. */
    public static Dialog dialog() {
        // Walks from the newest shown dialog backwards, skipping closed ones and any without the
        // app's message view, such as the date picker; returns null when none fits.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && d.findViewById(R.id.textview_CoDialog_Message) != null) return d;
        }
        return null;
    }

    public static String dialogMessage() {
        Dialog d = dialog();
        // An empty string stands for no dialog, so a wait comparing the message simply keeps
        // polling.
        return d == null ? "" : ((TextView) d.findViewById(R.id.textview_CoDialog_Message)).getText().toString();
    }

    public static void confirm() {
        // A dialog must be showing; with none, dialog() returns null and this line throws.
        dialog().findViewById(R.id.button_CoDialog_Confirm).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Picks day in the date picker the button opens and presses 확인. */
    static void chooseDate(View button, LocalDate day) {
        button.performClick();
        waitFor("the date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        // Calendar months start at 0, so LocalDate's month is lowered by one: month 11 becomes 10.
        // Time fields keep their current values.
        c.set(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.datePicker.setDate(c);
        // The 확인 button is found by its text anywhere in the picker's view tree.
        button(picker.getWindow().getDecorView(), "확인").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static Button button(View root, String text) {
        // Depth-first search of the view tree for the first Button with exactly this text; returns
        // null when none matches.
        if (root instanceof Button && ((Button) root).getText().toString().equals(text)) return (Button) root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                Button b = button(((android.view.ViewGroup) root).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    static void select(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).toString().equals(value)) {
                // With real spinner selection on, the listener hears of setSelection only at the
                // next layout, so the looper is idled to let it run before returning.
                spinner.setSelection(i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        // A value missing from the adapter fails at once instead of leaving the old selection.
        throw new AssertionError("no " + value + " in the spinner");
    }

    static <F> F fragment(AppCompatActivity a) {
        // The unchecked cast lets each caller name the fragment type it expects; a wrong type
        // fails with a ClassCastException where the result is assigned.
        @SuppressWarnings("unchecked") F f = (F) a.getSupportFragmentManager().findFragmentById(R.id.container);
        return f;
    }

    /** Opens the ledger and waits for its period list. */
    static MelvoVexMainFragment openLedger(Main main) {
        MelvoVexMain ledger = openMenu(main, "1020", MelvoVexMain.class);
        MelvoVexMainFragment f = fragment(ledger);
        // The period fields are static on MelvoVexMainFragment; a non-empty to-day field and no
        // progress dialog mean the first list load has ended.
        waitFor("the period list", () -> idle() && !MelvoVexMainFragment.toDayEdit.getText().toString().isEmpty());
        return f;
    }

    public static boolean idle() {
        // No progress dialog is taken to mean that the screen has finished loading.
        return app.ui.UiUtils.isProgressNull();
    }

    /** Shows the given period in the ledger list. */
    static void period(MelvoVexMainFragment f, String from, String to) {
        // The from and to fields take yyyy-MM-dd text directly, bypassing the date picker, before
        // search is pressed.
        MelvoVexMainFragment.fromDayEdit.setText(from);
        MelvoVexMainFragment.toDayEdit.setText(to);
        f.searchButton.performClick();
        // Only the end of the progress dialog is awaited, so callers check the rows afterwards
        // themselves.
        waitFor("the list of " + from + " ~ " + to, LedgerTest::idle);
    }

    /** Opens a ledger car of November from the list. */
    static ActivityController<MelvoVexDetail> openCar(MelvoVexMainFragment list, String carNo) {
        // Setting that month's period first makes the car's row present before click looks for it.
        period(list, "2026-11-01", "2026-11-30");
        click(list.listView, carNo);
        ActivityController<MelvoVexDetail> detail = start(list.getActivity(), MelvoVexDetail.class);
        MelvoVexDetailFragment f = fragment(detail.get());
        // The detail shows the plate once loaded, which confirms that the right row was opened.
        waitFor("the car " + carNo, () -> f.carNoText.getText().toString().equals(carNo) && idle());
        return detail;
    }

    @Test
    public void registerACarWithPickedMakerModelAndDateAndSeeItInThePeriodList() {
        Main main = startMainAs("01012345678", "1234");
        MelvoVexMainFragment list = openLedger(main);
        // The period list starts on the first day of the current month.
        assertEquals(LocalDate.now().withDayOfMonth(1).toString(), MelvoVexMainFragment.fromDayEdit.getText().toString());
        shadowOf(list.getActivity()).clickMenuItem(0);
        MelvoVexRegi regi = next(list.getActivity(), MelvoVexRegi.class);
        MelvoVexRegiFragment f = fragment(regi);
        assertEquals("장부관리 차량등록방법을 선택하세요.", dialogMessage());
        // Pressing the dialog's Search4 button opens the form whose year spinner is waited for
        // below.
        dialog().findViewById(R.id.button_CoDialog_Search4).performClick();
        waitFor("the year and month choices", () -> f.yearSpinner.getAdapter() != null);

        f.carNoText.setText("11허2201");
        f.makerButton.performClick();
        pick(regi, SingleList.class, R.id.singlelist, "기아");
        f.carButton.performClick();
        pick(regi, SectionList.class, R.id.sectionlist, "쏘렌토 MQ4");
        f.modelButton.performClick();
        pick(regi, SectionList.class, R.id.sectionlist, "노블레스");
        // After the picks, the car button shows the model group and the picked car separated by ＞.
        assertEquals("쏘렌토＞쏘렌토 MQ4", f.carButton.getText().toString());
        LocalDate day = LocalDate.now().withDayOfMonth(1);
        f.regiDayText.setText(""); // the user clears the day and picks it with the calendar
        chooseDate(f.regiDayButton, day);
        assertEquals(day.toString(), f.regiDayText.getText().toString());
        select(f.yearSpinner, "2021");
        select(f.monthSpinner, "03");
        f.kmText.setText("35000");
        f.saveButton.performClick();
        // Saving finishes the registration screen, which is the signal waited for.
        waitFor("the save", regi::isFinishing);

        // the ledger list again, searched as the user does
        list.searchButton.performClick();
        waitFor("the list", () -> idle() && list.listView.getAdapter() != null);
        String rows = rows(list.listView);
        // The row shows the plate, then maker and car, then year and month, km with grouping, and
        // the purchase kind.
        assertTrue(rows, rows.contains("11허2201\n") && rows.contains("기아 쏘렌토 MQ4") && rows.contains("2021년03월식 · 35,000km · 매입"));
    }

    @Test
    public void savingWithoutACarNumberOrMakerShowsTheMessageAndTheNumberLookUpFillsTheForm() {
        Main main = startMainAs("01012345678", "1234");
        MelvoVexMainFragment list = openLedger(main);
        shadowOf(list.getActivity()).clickMenuItem(0);
        MelvoVexRegi regi = next(list.getActivity(), MelvoVexRegi.class);
        MelvoVexRegiFragment f = fragment(regi);
        dialog().findViewById(R.id.button_CoDialog_Search4).performClick();
        waitFor("the year and month choices", () -> f.yearSpinner.getAdapter() != null);
        f.saveButton.performClick();
        // Save checks the car number first (DIALOG_MESSAGE_450) and the maker second
        // (DIALOG_MESSAGE_452); each dialog needs confirm to close, and the screen stays open.
        assertEquals(regi.getString(R.string.DIALOG_MESSAGE_450), dialogMessage());
        confirm();
        f.carNoText.setText("22허3302");
        f.saveButton.performClick();
        assertEquals(regi.getString(R.string.DIALOG_MESSAGE_452), dialogMessage());
        confirm();
        assertFalse(regi.isFinishing());
        // the car-number look-up needs 4 characters, then fills the form from the advertised car
        f.carNoText.setText("302");
        f.searchButton.performClick();
        // A 3-character number gives DIALOG_MESSAGE_451 instead of a lookup.
        assertEquals(regi.getString(R.string.DIALOG_MESSAGE_451), dialogMessage());
        confirm();
        f.carNoText.setText("3028");
        f.searchButton.performClick();
        // The 4-character search offers matching cars in CarNoSearchList. Picking one replaces the
        // typed digits with the full plate and fills in maker and model.
        pick(regi, CarNoSearchList.class, R.id.singlelist, "299가3028");
        waitFor("the car's facts", () -> f.makerButton.getText().toString().equals("현대"));
        assertEquals("299가3028", f.carNoText.getText().toString());
        assertEquals("아반떼 CN7 1.6 가솔린＞스마트", f.modelButton.getText().toString());
    }

    @Test
    public void editALedgerCar() {
        Main main = startMainAs("01012345678", "1234");
        ActivityController<MelvoVexDetail> detail = openCar(openLedger(main), "34나5678");
        MelvoVexDetailFragment d = fragment(detail.get());
        assertEquals("2020년03월식 · 41,000km · 알선", d.line1Text.getText().toString());
        shadowOf(detail.get()).clickMenuItem(0);
        // The edit form replaces the detail fragment in the same activity, so the looper runs that
        // transaction before the fragment is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        MelvoVexRegiFragment edit = fragment(detail.get());
        waitFor("the edit form", () -> edit.yearSpinner.getAdapter() != null);
        assertEquals("34나5678", edit.carNoText.getText().toString());
        assertEquals("2020", edit.yearSpinner.getSelectedItem().toString());
        edit.kmText.setText("45000");
        edit.newBuyRadio.setChecked(true);
        edit.saveButton.performClick();
        // An empty back stack means the edit form has been popped back to the detail.
        waitFor("the detail again", () -> detail.get().getSupportFragmentManager().getBackStackEntryCount() == 0);
        MelvoVexDetailFragment again = fragment(detail.get());
        // The edit shows on the detail: 45,000 km and 매입 replace the earlier values.
        waitFor("the edited car", () -> again.line1Text.getText().toString().equals("2020년03월식 · 45,000km · 매입"));
    }

    @Test
    public void addIncomeAndExpenseLinesSeeTheProfitThenDeleteALineAndTheCar() {
        Main main = startMainAs("01012345678", "1234");
        MelvoVexMainFragment list = openLedger(main);
        ActivityController<MelvoVexDetail> detail = openCar(list, "45라6789");
        MelvoVexDetailFragment d = fragment(detail.get());
        // A car with no lines starts with a profit of 0.
        assertEquals("0", d.equalText.getText().toString());

        addLine(detail.get(), d.inButton, "차량판매", "15000000");
        addLine(detail.get(), d.outButton, "정비비", "500000");
        // After resuming, the sums are 15,000,000 in minus 500,000 out, giving 14,500,000.
        comeBack(detail);
        waitFor("the sums", () -> d.equalText.getText().toString().equals("14,500,000") && d.moneyList.getAdapter() != null);
        assertEquals("15,000,000", d.plusText.getText().toString());
        assertEquals("500,000", d.minusText.getText().toString());

        click(d.moneyList, "정비비");
        ActivityController<MelvoVexMoneyModify> edit = start(detail.get(), MelvoVexMoneyModify.class);
        // The line's form is nested: a MoneyInputFragment in the bookcontainer of the container
        // fragment.
        MoneyInputFragment changed = (MoneyInputFragment) edit.get().getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().findFragmentById(R.id.bookcontainer);
        waitFor("the line", () -> changed.amountEditText.getText().toString().equals("500,000"));
        assertEquals("정비비", changed.itemSpinner.getSelectedItem().toString());
        changed.amountEditText.setText("700000");
        // Saving an edited expense shows the same DIALOG_MESSAGE_456 that addLine expects for a
        // new expense.
        changed.saveButton.performClick();
        waitFor("the edit saved", () -> dialogMessage().equals(edit.get().getString(R.string.DIALOG_MESSAGE_456)));
        confirm();
        comeBack(detail);
        // The expense total rises from 500,000 to 700,000 after the edit.
        waitFor("the sums with the edit", () -> d.minusText.getText().toString().equals("700,000") && idle());

        click(d.moneyList, "정비비");
        ActivityController<MelvoVexMoneyModify> modify = start(detail.get(), MelvoVexMoneyModify.class);
        MoneyInputFragment line = (MoneyInputFragment) modify.get().getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().findFragmentById(R.id.bookcontainer);
        waitFor("the line", () -> line.amountEditText.getText().toString().equals("700,000"));
        // Menu item 0 of the line screen asks to delete this expense line, and the confirm below
        // carries it out.
        shadowOf(modify.get()).clickMenuItem(0);
        assertEquals("선택한 지출내역을 삭제합니다.", dialogMessage());
        confirm();
        waitFor("the line deleted", modify.get()::isFinishing);
        comeBack(detail);
        waitFor("the sums without it", () -> d.minusText.getText().toString().equals("0") && idle());
        // With the expense gone, the profit equals the income alone.
        assertEquals("15,000,000", d.equalText.getText().toString());

        // Menu item 1 of the detail deletes the car once the confirm dialog is accepted.
        shadowOf(detail.get()).clickMenuItem(1);
        confirm();
        waitFor("the car deleted", detail.get()::isFinishing);
        period(list, "2026-11-01", "2026-11-30");
        assertFalse(rows(list.listView).contains("45라6789"));
    }

    /** From a ledger car: + 수입 / + 지출, pick the item, type the amount, save. */
    static void addLine(MelvoVexDetail detail, Button addButton, String item, String amount) {
        addButton.performClick();
        MelvoVexMoneyInput input = next(detail, MelvoVexMoneyInput.class);
        MoneyInputFragment f = fragment(input);
        // Item names load into the spinner after the screen opens, so they are waited for before
        // selecting.
        waitFor("the item names", () -> f.itemSpinner.getAdapter() != null && f.itemSpinner.getAdapter().getCount() > 0);
        select(f.itemSpinner, item);
        f.amountEditText.setText(amount);
        f.saveButton.performClick();
        // The expected message depends on the button used: the detail's in button gives
        // DIALOG_MESSAGE_455, any other button DIALOG_MESSAGE_456.
        String saved = input.getString(addButton == ((MelvoVexDetailFragment) fragment(detail)).inButton ? R.string.DIALOG_MESSAGE_455 : R.string.DIALOG_MESSAGE_456);
        waitFor("the saved line", () -> dialogMessage().equals(saved));
        confirm();
        // After saving, the form stays open with the amount reset to 0, so the helper finishes the
        // screen itself.
        assertEquals("0", f.amountEditText.getText().toString());
        input.finish();
    }

    @Test
    public void attachASellerFromTheBookAndANewBuyerThenUnlinkTheBuyer() {
        Main main = startMainAs("01012345678", "1234");
        ActivityController<MelvoVexDetail> detail = openCar(openLedger(main), "67마1234");
        MelvoVexDetailFragment d = fragment(detail.get());

        d.buyButton.performClick();
        CarCustomerInput seller = next(detail.get(), CarCustomerInput.class);
        // Menu item 0 of the seller form opens the customer picker; the picked customer's phone
        // then fills the form.
        shadowOf(seller).clickMenuItem(0);
        pick(seller, com.syvanor.mcarman.melvovex.CarCustomerList.class, R.id.singlelist, "오민지");
        app.melvovex.ui.CarCustomerInputFragment s = fragment(seller);
        assertEquals("01066665555", s.telInput.getText().toString());
        s.saveButton.performClick();
        waitFor("the seller saved", seller::isFinishing);

        d.sellButton.performClick();
        CarCustomerInput buyer = next(detail.get(), CarCustomerInput.class);
        app.melvovex.ui.CarCustomerInputFragment b = fragment(buyer);
        // The buyer form shows the car's plate once it has loaded.
        waitFor("the car", () -> b.carNoText.getText().toString().equals("67마1234"));
        b.nameInput.setText("배수진");
        b.telInput.setText("01055443322");
        b.saveButton.performClick();
        waitFor("the buyer saved", buyer::isFinishing);
        comeBack(detail);
        // SaleCustSeq in the detail's args leaves 0 once a buyer is linked, and the state then
        // reads 판매완료.
        waitFor("the car with its customers", () -> !"0".equals(d.args.getString("SaleCustSeq")) && idle());
        assertEquals("판매완료", d.stateText.getText().toString());

        // With a buyer linked, the sell button opens the buyer's view instead of the input form.
        d.sellButton.performClick();
        CarCustomerView view = next(detail.get(), CarCustomerView.class);
        app.melvovex.ui.CustomerViewFragment v = fragment(view);
        waitFor("the buyer", () -> v.nameView.getText().toString().equals("배수진"));
        assertEquals("01055443322", v.telView.getText().toString());
        // Menu item 1 of the view unlinks the buyer after the confirm, which returns SaleCustSeq
        // to 0 and the state to 보유중.
        shadowOf(view).clickMenuItem(1);
        confirm();
        waitFor("the buyer unlinked", view::isFinishing);
        comeBack(detail);
        waitFor("the car without a buyer", () -> "0".equals(d.args.getString("SaleCustSeq")) && idle());
        assertEquals("보유중", d.stateText.getText().toString());
    }

    @Test
    public void customerBookListsTheCustomerAndTheirCar() {
        Main main = startMainAs("01012345678", "1234");
        MelvoVexMainFragment list = openLedger(main);
        list.customerButton.performClick();
        CarCustomerMain book = next(list.getActivity(), CarCustomerMain.class);
        CarCustomerListFragment customers = fragment(book);
        waitFor("the customers", () -> customers.listView.getAdapter() != null);
        click(customers.listView, "한상철");
        CarCustomerDetail detail = next(book, CarCustomerDetail.class);
        CustomerDetailFragment f = fragment(detail);
        waitFor("the customer's cars", () -> f.carList.getAdapter() != null);
        assertEquals("01077778888", f.handView.getText().toString());
        String cars = rows(f.carList);
        assertTrue(cars, cars.contains("299가3028") && cars.contains("현대 아반떼 CN7"));
        // leaving the edit form with back offers Edit again
        shadowOf(detail).clickMenuItem(0);
        // Menu item 0 switches the detail into editing and hides the edit item; back leaves
        // editing and shows the item again.
        assertTrue(!detail.editItem.isVisible());
        detail.onBackPressed();
        assertTrue(detail.editItem.isVisible());
    }

    @Test
    public void periodReportSumsTheLinesOfThePeriod() {
        Main main = startMainAs("01012345678", "1234");
        MelvoVexMainFragment list = openLedger(main);
        list.manageButton.performClick();
        MelvoVexManage manage = next(list.getActivity(), MelvoVexManage.class);
        MelvoVexManageFragment f = fragment(manage);
        // The report's period fields are static; a filled to-day field and no progress dialog mean
        // the first load has ended.
        waitFor("this month's report", () -> idle() && !MelvoVexManageFragment.mToDayEditTxt.getText().toString().isEmpty());
        chooseDate(f.mFromDayButton, LocalDate.of(2026, 11, 1));
        chooseDate(f.mToDayButton, LocalDate.of(2026, 11, 10));
        f.mSearchButton.performClick();
        waitFor("the report of 11-01 ~ 11-10", () -> idle() && f.mListView.getAdapter() != null);
        assertEquals("0", f.mPlusTxt.getText().toString());
        // The range holds only expense lines, so the profit is the negative of the 12,950,000
        // spent and the income stays 0.
        assertEquals("12,950,000", f.mMinusTxt.getText().toString());
        assertEquals("-12,950,000", f.mEqualTxt.getText().toString());
        String lines = rows(f.mListView);
        assertTrue(lines, lines.contains("상품화비용 · 타이어 교체") && !lines.contains("차량판매"));
        // the blank row below the lines opens nothing
        int blank = f.mListView.getCount() - 1;
        // getCount includes the blank row, so count minus one is its position; clicking it must
        // start nothing.
        f.mListView.performItemClick(f.mListView.getAdapter().getView(blank, null, f.mListView), blank, blank);
        assertEquals(null, shadowOf(manage).getNextStartedActivity());
    }
}
