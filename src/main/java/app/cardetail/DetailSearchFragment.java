/*
 * Builds a detailed car search form whose whole state lives in the fragment's arguments Bundle,
 * args. onCreateView binds the views and then restores each criterion from args: picker buttons
 * show stored names, range bars move to stored positions and checkboxes follow the Y flags. Picker
 * buttons launch list activities with numbered request codes, and onActivityResult writes the
 * picked title and code back into args and onto the button. Clearing cascades from maker to car
 * name to model, and an area change also resets the calvovio. The search buttons copy the text,
 * range bounds and flags into args, return args as the host activity's result, and finish that
 * activity.
 */
package app.cardetail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.json.ViewUtils;
import app.ui.RangeSeekBar;
import app.ui.UiUtils;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.AreaList;
import com.syvanor.mcarman.common.SectionList;
import com.syvanor.mcarman.common.SingleList;

import java.text.DecimalFormat;

/**
 * Every field is public and set in onCreateView. args is replaced in onCreate, so onCreate must
 * run before onCreateView, which the Fragment lifecycle ensures.
 */
public class DetailSearchFragment extends Fragment {

    public EditText searchEditText;
    public ImageButton searchClearButton, searchImageButton, makerClearButton;
    public ImageButton useKindClearButton, carNameClearButton, modelNameClearButton, gasClearButton, autoGbnClearButton, colorClearButton,
            areaClearButton, calvovioClearButton;
    public Button makerNameButton, useKindButton, carNameButton, modelNameButton, gasButton, autoGbnButton, colorButton, areaButton, calvovioButton;
    public AppCompatActivity activity;
    /**
     * This empty Bundle is replaced by getArguments() in onCreate. From then on the fragment reads
     * and writes the caller's arguments directly, and the search click returns this same Bundle's
     * entries as the result extras.
     */
    public Bundle args = new Bundle();
    public TextView priceText, yearText, kmText;
    public LinearLayout priceSeekBarContainer, yearSeekBarContainer, kmSeekBarContainer;
    public RangeSeekBar<Integer> priceRangeBar, yearRangeBar, kmRangeBar;

    /**
     * Despite the names, these six fields hold converted bounds, not bar positions: a price from
     * indexToPrice, a year from indexToYear, or kilometres from updateKmRange. Zero means that
     * side of the range is open, and the update methods print only the non-zero sides.
     */
    public int minPriceIndex = 0;
    public int maxPriceIndex = 0;
    public int minYearIndex = 0;
    public int maxYearIndex = 0;
    public int minKmIndex = 0;
    public int maxKmIndex = 0;
    public final static int DEFAULT_VALUE = 0;
    public CheckBox safeCarCheckBox, photoCarCheckBox;
    public Button searchButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.ts_detailsearchfragment, container, false);

        // The host must be an AppCompatActivity, since the cast throws otherwise. activity is
        // later used as the dialog context and for setResult and finish on search.
        activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // 검색 영역
        searchEditText = (EditText) ViewUtils.findViewWithPrefs(activity, "MCarManPref", Context.MODE_PRIVATE, view, R.id.edittext_DetailSearchFragment_SearchFiled);
        // The watcher is registered before the restore below, so the setText from SearchFiled also
        // runs afterTextChanged and shows the clear button for a restored term.
        searchEditText.addTextChangedListener(searchTextWatcher);
        searchClearButton = view.findViewById(R.id.imagebutton_DetailSearchFragment_SearchClear);
        searchImageButton = view.findViewById(R.id.imagebutton_DetailSearchFragment_Search);

        // 지정조회 선택부분 영역
        makerNameButton = view.findViewById(R.id.button_DetailSearchFragment_MakerName);
        useKindButton = view.findViewById(R.id.button_DetailSearchFragment_UseKind);
        carNameButton = view.findViewById(R.id.button_DetailSearchFragment_CarName);
        modelNameButton = view.findViewById(R.id.button_DetailSearchFragment_ModelName);
        gasButton = view.findViewById(R.id.button_DetailSearchFragment_Gas);
        autoGbnButton = view.findViewById(R.id.button_DetailSearchFragment_AutoGbn);
        colorButton = view.findViewById(R.id.button_DetailSearchFragment_Color);
        areaButton = view.findViewById(R.id.button_DetailSearchFragment_Area);
        calvovioButton = view.findViewById(R.id.button_DetailSearchFragment_Calvovio);

        makerClearButton = view.findViewById(R.id.imagebutton_DetailSearchFragment_MakerNameCancel);
        useKindClearButton = view.findViewById(R.id.imagebutton_DetailSearchFragment_UseKindCancel);
        carNameClearButton = view.findViewById(R.id.imagebutton_DetailSearchFragment_CarNameCancel);
        modelNameClearButton = view.findViewById(R.id.imagebutton_DetailSearchFragment_ModelNameCancel);
        gasClearButton = view.findViewById(R.id.imagebutton_DetailSearchFragment_GasCancel);
        autoGbnClearButton = view.findViewById(R.id.imagebutton_DetailSearchFragment_AutoGbnCancel);
        colorClearButton = view.findViewById(R.id.imagebutton_DetailSearchFragment_ColorCancel);
        areaClearButton = view.findViewById(R.id.imagebutton_DetailSearchFragment_AreaCancel);
        calvovioClearButton = view.findViewById(R.id.imagebutton_DetailSearchFragment_CalvovioCancel);

        // 가격, 차량연식, 주행거리 영역
        priceText = view.findViewById(R.id.textview_DetailSearchFragment_Price);
        // These containers stay empty in the layout until the RangeSeekBar views created in code
        // below are added to them.
        priceSeekBarContainer = view.findViewById(R.id.seekbar_DetailSearchFragment_Price);
        yearText = view.findViewById(R.id.textview_DetailSearchFragment_Year);
        yearSeekBarContainer = view.findViewById(R.id.seekbar_DetailSearchFragment_Year);
        kmText = view.findViewById(R.id.textview_DetailSearchFragment_Km);
        kmSeekBarContainer = view.findViewById(R.id.seekbar_DetailSearchFragment_Km);

        // 검색 버튼
        searchButton = view.findViewById(R.id.button_DetailSearchFragment_Search);

        // 각 버튼에 click 이벤트 및 배경색, 글자색 등 초기화.
        searchImageButton.setOnClickListener(clickListener);
        // Every picker, clear and search button shares clickListener, which branches on the
        // clicked view's id.
        searchClearButton.setOnClickListener(clickListener);
        makerNameButton.setOnClickListener(clickListener);
        useKindButton.setOnClickListener(clickListener);
        carNameButton.setOnClickListener(clickListener);
        modelNameButton.setOnClickListener(clickListener);
        gasButton.setOnClickListener(clickListener);
        autoGbnButton.setOnClickListener(clickListener);
        colorButton.setOnClickListener(clickListener);
        areaButton.setOnClickListener(clickListener);
        calvovioButton.setOnClickListener(clickListener);

        makerClearButton.setOnClickListener(clickListener);
        useKindClearButton.setOnClickListener(clickListener);
        carNameClearButton.setOnClickListener(clickListener);
        modelNameClearButton.setOnClickListener(clickListener);
        gasClearButton.setOnClickListener(clickListener);
        autoGbnClearButton.setOnClickListener(clickListener);
        colorClearButton.setOnClickListener(clickListener);
        areaClearButton.setOnClickListener(clickListener);
        calvovioClearButton.setOnClickListener(clickListener);

        // The colours come from the MenuColor and MenuColorText entries that the caller puts in
        // args.
        ViewUtils.setImageButtonBackgroundFromBundle(args, "MenuColor", searchImageButton);
        ViewUtils.setButtonBackgroundFromBundle(args, "MenuColorText", searchButton);
        ViewUtils.setTextColorFromBundle(args, "MenuColor", priceText);
        ViewUtils.setTextColorFromBundle(args, "MenuColor", yearText);
        // Unlike the helper calls above, this parses MenuColor directly, and Color.parseColor
        // throws IllegalArgumentException for a string it does not recognise as a colour.
        kmText.setTextColor(Color.parseColor(args.getString("MenuColor")));

        safeCarCheckBox = view.findViewById(R.id.checkbox_DetailSearchFragment_SafeCar);
        photoCarCheckBox = view.findViewById(R.id.checkbox_DetailSearchFragment_PhotoCar);

        searchButton.setOnClickListener(clickListener);

        // 가격 구간 막대 초기화
        priceRangeBar = new RangeSeekBar<>(0, 29, activity);
        // Price positions run from 0 to 29. Positions up to 28 map to prices through indexToPrice
        // and 29 maps to 0, so dragging the upper thumb to the end leaves the maximum open.
        priceRangeBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                // Both thumbs are re-read on every change, so each update sees the current pair.
                // The first call may briefly render a mix of new and old values before the second
                // call redraws the label.
                updatePriceRange(0, ((Integer) minValue).intValue());
                updatePriceRange(1, ((Integer) maxValue).intValue());
            }
        });
        priceSeekBarContainer.addView(priceRangeBar);

        // 생산연도 구간 막대 초기화
        yearRangeBar = new RangeSeekBar<>(0, 21, activity);
        // Year positions run from 0 to 21. indexToYear turns both 0 and 21 into 0, so either end
        // of the bar leaves that side open.
        yearRangeBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                updateYearRange(0, ((Integer) minValue).intValue());
                updateYearRange(1, ((Integer) maxValue).intValue());
            }
        });
        yearSeekBarContainer.addView(yearRangeBar);

        // 주행거리 구간 막대 초기화
        kmRangeBar = new RangeSeekBar<>(0, 21, activity);
        // Kilometre positions run from 0 to 21. Positions up to 20 become multiples of 10,000 km,
        // and 21 becomes 0, an open upper bound.
        kmRangeBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                updateKmRange(0, ((Integer) minValue).intValue());
                updateKmRange(1, ((Integer) maxValue).intValue());
            }
        });
        kmSeekBarContainer.addView(kmRangeBar);

        // 지역, 단지 메뉴 활성화 유무
        if ((args.getString("Country") == null ? "" : args.getString("Country")).matches("")
                || (args.getString("Country") == null ? "" : args.getString("Country")).matches("안심") || (args.getString("Country") == null ? "" : args.getString("Country")).matches("테마") || (args.getString("Country") == null ? "" : args.getString("Country")).matches("전단지")) {

            // Area and calvovio are switched on only when Country is absent, empty or one of the
            // three literals tested above. String.matches reads those as regular expressions, and
            // they contain no special characters. Otherwise this code leaves both buttons with the
            // state the layout gives them, and clearArea and clearCalvovio then leave args
            // untouched.
            areaButton.setEnabled(true);
            calvovioButton.setEnabled(true);
            areaClearButton.setVisibility(View.VISIBLE);
            calvovioClearButton.setVisibility(View.VISIBLE);
        }


        // 검색 영역 내용 치환
        if (!(args.getString("SearchFiled") == null ? "" : args.getString("SearchFiled")).matches("")) {

            // A stored search term goes back into the field. An absent one is normalised to an
            // empty string.
            searchEditText.setText(args.getString("SearchFiled"));
        } else {

            args.putString("SearchFiled", "");
        }

        // 제조사 영역 내용 치환
        if (!(args.getString("MakerCode") == null ? "" : args.getString("MakerCode")).matches("")) {

            // Each picker block below follows one pattern. A non-empty code means a saved choice,
            // so the button shows its name and the clear button gets the refresh icon. Otherwise
            // the clear method writes empty strings for the keys and shows the next icon. Those
            // empty strings matter because clickListener calls matches on these values with no
            // null check.
            makerNameButton.setText(args.getString("MakerName"));
            makerClearButton.setImageResource(R.drawable.ic_detail_refresh);
        } else {

            // When no maker is stored, this cascade also wipes any stored car name and model keys
            // before their own blocks below read them, so those buttons come up empty too.
            clearMaker();
        }

        // 차종 영역 내용 치환
        if (!(args.getString("UseCode") == null ? "" : args.getString("UseCode")).matches("")) {

            useKindButton.setText(args.getString("UseKind"));
            useKindClearButton.setImageResource(R.drawable.ic_detail_refresh);
        } else {

            clearUseKind();
        }

        // 차명 영역 내용 치환
        if (!(args.getString("ClassCode") == null ? "" : args.getString("ClassCode")).matches("")) {

            // The label starts as the class name. When a CarCode is stored, ViewUtils combines it
            // with CarName and the ＞ separator. Without one, CarCode and CarName are set to empty
            // strings so that later matches calls find a string.
            String text = args.getString("ClassName");

            if (!(args.getString("CarCode") == null ? "" : args.getString("CarCode")).matches("")) {

                text = ViewUtils.appendBundleValue(args, "CarName", ViewUtils.buildTwoStrings(text, "＞"));
            } else {

                args.putString("CarCode", "");
                args.putString("CarName", "");
            }

            carNameButton.setText(text);
            carNameClearButton.setImageResource(R.drawable.ic_detail_refresh);
        } else {

            clearCarName();
        }

        // 모델 영역 내용 치환
        if (!(args.getString("ModelCode") == null ? "" : args.getString("ModelCode")).matches("")) {

            // This is the car name pattern one level down: the model name, joined with GradeName
            // and ＞ when a GradeCode is stored, with the grade keys emptied otherwise.
            String text = args.getString("ModelName");

            if (!(args.getString("GradeCode") == null ? "" : args.getString("GradeCode")).matches("")) {
                text = ViewUtils.appendBundleValue(args, "GradeName", ViewUtils.buildTwoStrings(text, "＞"));
            } else {

                args.putString("GradeCode", "");
                args.putString("GradeName", "");
            }

            modelNameButton.setText(text);
            modelNameClearButton.setImageResource(R.drawable.ic_detail_refresh);
        } else {

            clearModel();
        }

        // 연료 영역 내용 치환
        if (!(args.getString("GasCode") == null ? "" : args.getString("GasCode")).matches("")) {

            gasButton.setText(args.getString("Gas"));
            gasClearButton.setImageResource(R.drawable.ic_detail_refresh);
        } else {

            clearGas();
        }

        // 변속기 영역 내용 치환
        if (!(args.getString("AutoGbnCode") == null ? "" : args.getString("AutoGbnCode")).matches("")) {

            autoGbnButton.setText(args.getString("AutoGbn"));
            autoGbnClearButton.setImageResource(R.drawable.ic_detail_refresh);
        } else {

            clearAutoGbn();
        }

        // 색상 영역 내용 치환
        if (!(args.getString("ColorCode") == null ? "" : args.getString("ColorCode")).matches("")) {

            colorButton.setText(args.getString("Color"));
            colorClearButton.setImageResource(R.drawable.ic_detail_refresh);
        } else {

            clearColor();
        }

        // 지역 영역 내용 치환
        if (!(args.getString("Area") == null ? "" : args.getString("Area")).matches("")) {

            // With an Area stored, the label is City, then " / ", then Area.
            StringBuilder builder = new StringBuilder();
            ViewUtils.appendBundleString(args, "City", builder, " / ");
            String text = ViewUtils.appendBundleValue(args, "Area", builder);
            areaButton.setText(text);
            areaClearButton.setImageResource(R.drawable.ic_detail_refresh);
        } else if (!(args.getString("City") == null ? "" : args.getString("City")).matches("")) {

            // With City only, Area was saved as an empty string by case 8 in onActivityResult. The
            // same literal that case compares against is appended after the city, so the restored
            // label matches what the picker showed.
            String text = ViewUtils.appendBundleValueWithSuffix(args, "City", new StringBuilder(), " / 전체지역");
            areaButton.setText(text);
            areaClearButton.setImageResource(R.drawable.ic_detail_refresh);
        } else {

            clearArea();
        }

        // 단지명 영역 내용 치환
        if (!(args.getString("CalvovioNo") == null ? "" : args.getString("CalvovioNo")).matches("")) {

            calvovioButton.setText(args.getString("CalvovioName"));
            calvovioClearButton.setImageResource(R.drawable.ic_detail_refresh);
        } else {

            clearCalvovio();
        }

        // 검색조건 영역 내용 치환.
        if (args.getInt("FromDemoAmt") != 0) {

            // FromDemoAmt holds the converted price from the last search, not a position, so
            // non-zero means a lower bound was set. Bundle.getInt returns 0 for a missing key. The
            // position saved in FromDemoAmtValue moves the thumb, and updatePriceRange is called
            // directly to refresh the field and the label. The max and the year and km pairs below
            // work the same way.
            priceRangeBar.setSelectedMinValue(args.getInt("FromDemoAmtValue"));
            updatePriceRange(0, args.getInt("FromDemoAmtValue"));
        }

        if (args.getInt("ToDemoAmt") != 0) {

            priceRangeBar.setSelectedMaxValue(args.getInt("ToDemoAmtValue"));
            updatePriceRange(1, args.getInt("ToDemoAmtValue"));
        }

        if (args.getInt("FromYY") != 0) {

            yearRangeBar.setSelectedMinValue(args.getInt("FromYYValue"));
            updateYearRange(0, args.getInt("FromYYValue"));
        }

        if (args.getInt("ToYY") != 0) {

            yearRangeBar.setSelectedMaxValue(args.getInt("ToYYValue"));
            updateYearRange(1, args.getInt("ToYYValue"));
        }

        if (args.getInt("FromKm") != 0) {

            kmRangeBar.setSelectedMinValue(args.getInt("FromKmValue"));
            updateKmRange(0, args.getInt("FromKmValue"));
        }

        if (args.getInt("ToKm") != 0) {

            kmRangeBar.setSelectedMaxValue(args.getInt("ToKmValue"));
            updateKmRange(1, args.getInt("ToKmValue"));
        }

        // 기타조건 영역 체크박스 선택
        if ((args.getString("SafeYN") == null ? "" : args.getString("SafeYN")).matches("Y")) {

            // Only the exact value Y checks the box. An absent value or any other value leaves the
            // checkbox as the layout sets it.
            safeCarCheckBox.setChecked(true);
        }

        // 기타조건 영역 체크박스 선택
        if ((args.getString("PhotoYN") == null ? "" : args.getString("PhotoYN")).matches("Y")) {

            photoCarCheckBox.setChecked(true);
        }

        return view;
    }

    /**
     * Dispatches on the clicked view's id. The search buttons commit and finish. A picker button
     * builds an Intent and a request code. A clear button either clears a stored choice and
     * returns, or, when nothing is stored, swaps v for its picker button so that the tail of the
     * method re-dispatches it.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent intent = null;
            Bundle bundle;
            int requestCode = 0;

            if (v.getId() == searchImageButton.getId() || v.getId() == searchButton.getId()) {

                // 검색 영역 데이터 적용
                ViewUtils.storeEditTextValue(searchEditText, args, "SearchFiled");
                // The six range keys get converted values (prices, years and km). The raw thumb
                // positions were already stored under the matching Value keys by the update
                // methods, and those are what onCreateView restores from.
                args.putInt("FromDemoAmt", minPriceIndex);
                args.putInt("ToDemoAmt", maxPriceIndex);
                args.putInt("FromYY", minYearIndex);
                args.putInt("ToYY", maxYearIndex);
                args.putInt("FromKm", minKmIndex);
                args.putInt("ToKm", maxKmIndex);

                // 기타조건 영역 데이터 적용
                if (safeCarCheckBox.isChecked()) {

                    // SafeYN and PhotoYN are always written as Y or N on search, so a restored
                    // screen checks exactly the boxes that were checked.
                    args.putString("SafeYN", "Y");
                } else {

                    args.putString("SafeYN", "N");
                }

                if (photoCarCheckBox.isChecked()) {

                    args.putString("PhotoYN", "Y");
                } else {

                    args.putString("PhotoYN", "N");
                }
                // The result Intent receives all entries of args, so the caller gets back the keys
                // it passed in together with the edited criteria.
                intent = new Intent();
                intent.putExtras(args);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
                return;
            } else if (v.getId() == searchClearButton.getId()) {

                // Emptying the text fires afterTextChanged, which hides this button again.
                searchEditText.setText("");
                return;
            } else if (v.getId() == makerNameButton.getId()) { //제조사

                // Each picker gets its own Bundle rather than args. ViewUtils.mergeBundlesAndPut
                // fills it from args and the listed key/value pairs, and the keys set below are
                // added by hand.
                bundle = new Bundle();
                ViewUtils.mergeBundlesAndPut(bundle, args, "MenuTitle", "제조사조회", "ServerID", "isp_CarModel_Q");
                bundle.putString("WorkType", "iconcount");
                bundle.putString("Param1", "maker");
                bundle.putString("Param2", "전체");

                // Request codes 1 to 9 pair each picker with the case of the same number in
                // onActivityResult.
                intent = new Intent(getActivity(), SingleList.class);
                intent.putExtras(bundle);
                requestCode = 1;
            } else if (v.getId() == useKindButton.getId()) { //차종

                bundle = new Bundle();
                ViewUtils.mergeBundlesAndPut(bundle, args, "MenuTitle", "차종조회", "ServerID", "isp_CarModel_Q");
                bundle.putString("WorkType", "iconcount");
                bundle.putString("Param1", "usekind");

                intent = new Intent(getActivity(), SingleList.class);
                intent.putExtras(bundle);
                requestCode = 2;
            } else if (v.getId() == carNameButton.getId()) { //차명

                // A car name is only offered once a maker is chosen. With an empty MakerCode the
                // dialog is shown and no picker opens. The call relies on onCreateView having
                // written empty strings for unset keys.
                if (args.getString("MakerCode").matches("")) {

                    UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_101, args.getString("SubTitle"), activity, args.getString("MenuColor"));
                    return;
                }

                bundle = new Bundle();
                ViewUtils.mergeBundlesAndPut(bundle, args, "MenuTitle", "모델조회", "WorkType", "count");
                bundle.putString("ServerID", "isp_CarModel_Q");
                // ServerParam begins with the fixed text carname|:||:|, then the MakerCode value,
                // with |:| passed as the trailing separator.
                StringBuilder builder = new StringBuilder().append("carname|:||:|");
                bundle.putString("ServerParam", ViewUtils.appendBundleValueWithSuffix(args, "MakerCode", builder, "|:|"));

                intent = new Intent(getActivity(), SectionList.class);
                intent.putExtras(bundle);
                requestCode = 3;
            } else if (v.getId() == modelNameButton.getId()) { //모델

                // Grades need a car. CarCode stays empty until case 3 stores one, and clearing the
                // maker or the car name resets it.
                if (args.getString("CarCode").matches("")) {

                    UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_102, args.getString("SubTitle"), activity, args.getString("MenuColor"));
                    return;
                }

                bundle = new Bundle();
                ViewUtils.mergeBundlesAndPut(bundle, args, "MenuTitle", "등급조회", "WorkType", "count");
                bundle.putString("ServerID", "isp_CarModel_Q");

                // The query appends MakerCode, ClassCode and CarCode after the fixed carmodel
                // prefix, each with the |:| separator, so it depends on both the maker and the car
                // name choice.
                StringBuilder param = new StringBuilder();
                param.append("carmodel|:||:|");
                ViewUtils.appendBundleString(args, "MakerCode", param, "|:|");
                ViewUtils.appendBundleString(args, "ClassCode", param, "|:|");
                bundle.putString("ServerParam", ViewUtils.appendBundleValueWithSuffix(args, "CarCode", param, "|:|"));

                intent = new Intent(getActivity(), SectionList.class);
                intent.putExtras(bundle);
                requestCode = 4;
            } else if (v.getId() == gasButton.getId()) { //연료

                bundle = new Bundle();
                ViewUtils.mergeBundlesAndPut(bundle, args, "MenuTitle", "연료조회", "ServerID", "isp_CarModel_Q");
                bundle.putString("WorkType", "single");
                bundle.putString("Param1", "gas");

                intent = new Intent(getActivity(), SingleList.class);
                intent.putExtras(bundle);
                requestCode = 5;
            } else if (v.getId() == autoGbnButton.getId()) { //변속기

                bundle = new Bundle();
                ViewUtils.mergeBundlesAndPut(bundle, args, "MenuTitle", "변속기조회", "ServerID", "isp_CarModel_Q");
                bundle.putString("WorkType", "single");
                bundle.putString("Param1", "autogbn");

                intent = new Intent(getActivity(), SingleList.class);
                intent.putExtras(bundle);
                requestCode = 6;
            } else if (v.getId() == colorButton.getId()) { //색상

                bundle = new Bundle();
                ViewUtils.mergeBundlesAndPut(bundle, args, "MenuTitle", "색상조회", "ServerID", "isp_CarModel_Q");
                bundle.putString("WorkType", "colorsingle");
                bundle.putString("Param1", "topcolor");

                intent = new Intent(getActivity(), SingleList.class);
                intent.putExtras(bundle);
                requestCode = 7;
            } else if (v.getId() == areaButton.getId()) { //지역

                bundle = new Bundle();
                // The area picker only gets the menu settings copied by UiUtils.copyMenuArgs plus
                // its title. No server parameters are set here.
                UiUtils.copyMenuArgs(bundle, args);
                bundle.putString("MenuTitle", "지역조회");

                intent = new Intent(getActivity(), AreaList.class);
                intent.putExtras(bundle);
                requestCode = 8;
            } else if (v.getId() == calvovioButton.getId()) { //단지

                // The calvovio picker needs a city.
                if (args.getString("City").matches("")) {

                    UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_103, args.getString("SubTitle"), activity, args.getString("MenuColor"));
                    return;
                }

                bundle = new Bundle();
                ViewUtils.mergeBundlesAndPut(bundle, args, "MenuTitle", "단지조회", "WorkType", "count");
                bundle.putString("ServerID", "isp_CarModel_Q");

                StringBuilder par = new StringBuilder();
                // The fixed danji prefix already contains seven |:| separators, and City and Area
                // are then appended with the same separator.
                par.append("danji|:||:||:||:||:||:||:|");
                ViewUtils.appendBundleString(args, "City", par, "|:|");
                bundle.putString("ServerParam", ViewUtils.appendBundleValueWithSuffix(args, "Area", par, "|:|"));

                intent = new Intent(getActivity(), SectionList.class);
                intent.putExtras(bundle);
                requestCode = 9;
            } else if (v.getId() == makerClearButton.getId()) {

                // When a maker is stored, clearMaker also empties car name and model. When none is
                // stored, this button acts as the maker picker, because v is swapped and
                // re-clicked at the end.
                if (!args.getString("MakerCode").matches("")) {

                    clearMaker();
                    return;
                }

                v = makerNameButton;
            } else if (v.getId() == useKindClearButton.getId()) {

                if (!args.getString("UseCode").matches("")) {

                    clearUseKind();
                    return;
                }

                v = useKindButton;
            } else if (v.getId() == carNameClearButton.getId()) {

                // Clearing through clearCarName also clears the model.
                if (!args.getString("ClassCode").matches("")) {

                    clearCarName();
                    return;
                }

                v = carNameButton;
            } else if (v.getId() == modelNameClearButton.getId()) {

                if (!args.getString("ModelCode").matches("")) {

                    clearModel();
                    return;
                }

                v = modelNameButton;
            } else if (v.getId() == gasClearButton.getId()) {

                if (!args.getString("GasCode").matches("")) {

                    clearGas();
                    return;
                }

                v = gasButton;
            } else if (v.getId() == autoGbnClearButton.getId()) {

                if (!args.getString("AutoGbnCode").matches("")) {

                    clearAutoGbn();
                    return;
                }

                v = autoGbnButton;
            } else if (v.getId() == colorClearButton.getId()) {

                if (!args.getString("ColorCode").matches("")) {

                    clearColor();
                    return;
                }

                v = colorButton;
            } else if (v.getId() == areaClearButton.getId()) {

                // Only a selection with both City and Area is cleared here. A city-only selection
                // has Area "" and reopens the area picker instead. Calvovio is cleared too, since it
                // depends on the area.
                if (!args.getString("City").matches("") && !args.getString("Area").matches("")) {

                    clearArea();
                    clearCalvovio();
                    return;
                }

                v = areaButton;
            } else if (v.getId() == calvovioClearButton.getId()) {

                if (!args.getString("CalvovioNo").matches("")) {

                    clearCalvovio();
                    return;
                }

                v = calvovioButton;
            } else {

                // Any other view id is ignored.
                return;
            }

            // 선택 목록 화면 호출
            if (intent != null) {

                // Only the picker branches set intent. The fragment's own startActivityForResult
                // delivers the result to onActivityResult below with this request code. Code past
                // this block means a clear button found nothing to clear and v now holds its
                // picker button. performClick runs this listener again for that button, which
                // opens the picker.
                startActivityForResult(intent, requestCode);
                return;
            }

            // 버튼 클릭 이벤트
            v.performClick();
            return;
        }
    };

    public TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {


        }

        @Override
        public void afterTextChanged(Editable editable) {

            // Only afterTextChanged does any work. The clear button is GONE for empty text and
            // VISIBLE otherwise, so it appears only when there is something to clear.
            if (ViewUtils.editTextMatches(searchEditText, "")) {

                searchClearButton.setVisibility(View.GONE);
            } else {

                searchClearButton.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Each case number matches the request code set in clickListener. A result is applied only
        // for RESULT_OK with data, so a cancelled picker leaves args and the buttons as they were.
        // Pickers return Title and Value, and the grouped pickers also return GroupName and
        // GroupCode.
        switch (requestCode) {

            case 1: // 제조사

                if (resultCode == Activity.RESULT_OK && data != null) {

                    Bundle bundle = data.getExtras();

                    // clearMaker runs first so that a new maker drops the old car name and model,
                    // whose queries were built from the previous maker.
                    clearMaker();
                    args.putString("MakerName", bundle.getString("Title"));
                    args.putString("MakerCode", bundle.getString("Value"));

                    makerNameButton.setText(args.getString("MakerName"));
                    makerClearButton.setImageResource(R.drawable.ic_detail_refresh);
                }

                break;

            case 2: // 차종

                if (resultCode == Activity.RESULT_OK && data != null) {

                    Bundle bundle = data.getExtras();

                    // The title is stored under both CatName and UseKind, and only UseKind is read
                    // back in this class. No clear runs first, because nothing depends on the use
                    // kind.
                    args.putString("CatName", bundle.getString("Title"));
                    args.putString("UseKind", bundle.getString("Title"));
                    args.putString("UseCode", bundle.getString("Value"));

                    useKindButton.setText(args.getString("UseKind"));
                    useKindClearButton.setImageResource(R.drawable.ic_detail_refresh);
                }

                break;

            case 3: // 차명

                if (resultCode == Activity.RESULT_OK && data != null) {

                    Bundle bundle = data.getExtras();

                    // The picked row's group supplies the class (ClassName and ClassCode) and the
                    // row itself supplies the car (CarName and CarCode). Running clearCarName
                    // first also drops the model.
                    clearCarName();
                    args.putString("CarName", bundle.getString("Title"));
                    args.putString("CarCode", bundle.getString("Value"));
                    args.putString("ClassName", bundle.getString("GroupName"));
                    args.putString("ClassCode", bundle.getString("GroupCode"));

                    String text = args.getString("ClassName");
                    // An empty Value leaves the label as the class name alone.
                    if (!args.getString("CarCode").matches("")) {

                        text = ViewUtils.appendBundleValue(args, "CarName", ViewUtils.buildTwoStrings(text, "＞"));
                    }

                    carNameButton.setText(text);
                    carNameClearButton.setImageResource(R.drawable.ic_detail_refresh);
                }

                break;

            case 4: // 모델

                if (resultCode == Activity.RESULT_OK && data != null) {

                    Bundle bundle = data.getExtras();

                    // This has the same layout as case 3, one level down: the group is the model
                    // and the row is the grade.
                    clearModel();
                    args.putString("GradeName", bundle.getString("Title"));
                    args.putString("GradeCode", bundle.getString("Value"));
                    args.putString("ModelName", bundle.getString("GroupName"));
                    args.putString("ModelCode", bundle.getString("GroupCode"));

                    String text = args.getString("ModelName");
                    if (!args.getString("GradeCode").matches("")) {
                        text = ViewUtils.appendBundleValue(args, "GradeName", ViewUtils.buildTwoStrings(text, "＞"));
                    }

                    modelNameButton.setText(text);
                    modelNameClearButton.setImageResource(R.drawable.ic_detail_refresh);
                }

                break;

            case 5: // 연료

                if (resultCode == Activity.RESULT_OK && data != null) {

                    Bundle bundle = data.getExtras();

                    args.putString("Gas", bundle.getString("Title"));
                    args.putString("GasCode", bundle.getString("Value"));

                    gasButton.setText(args.getString("Gas"));
                    gasClearButton.setImageResource(R.drawable.ic_detail_refresh);
                }

                break;

            case 6: // 변속기

                if (resultCode == Activity.RESULT_OK && data != null) {

                    Bundle bundle = data.getExtras();

                    args.putString("AutoGbn", bundle.getString("Title"));
                    args.putString("AutoGbnCode", bundle.getString("Value"));

                    autoGbnButton.setText(args.getString("AutoGbn"));
                    autoGbnClearButton.setImageResource(R.drawable.ic_detail_refresh);
                }

                break;

            case 7: // 색상

                if (resultCode == Activity.RESULT_OK && data != null) {

                    Bundle bundle = data.getExtras();

                    args.putString("Color", bundle.getString("Title"));
                    args.putString("ColorCode", bundle.getString("Value"));

                    colorButton.setText(args.getString("Color"));
                    colorClearButton.setImageResource(R.drawable.ic_detail_refresh);
                }

                break;

            case 8: // 지역

                if (resultCode == Activity.RESULT_OK && data != null) {

                    // The calvovio depends on the area, so both are reset before the new area is
                    // stored.
                    clearArea();
                    clearCalvovio();

                    // City and Area are copied as returned. The label is built before the literal
                    // check below, so the button can show that literal while args keeps Area
                    // empty.
                    Bundle bundle = data.getExtras();

                    args.putString("City", bundle.getString("City"));
                    args.putString("Area", bundle.getString("Area"));

                    if (!args.getString("Area").matches("")) {

                        StringBuilder builder = new StringBuilder();
                        ViewUtils.appendBundleString(args, "City", builder, " / ");
                        areaButton.setText(ViewUtils.appendBundleValue(args, "Area", builder));
                    } else if (!args.getString("City").matches("")) {

                        areaButton.setText(args.getString("City"));
                    }

                    // An Area equal to this literal is stored as an empty string. A search then
                    // sends the city alone, and the area clear button reopens the picker instead
                    // of clearing.
                    if (args.getString("Area").matches("전체지역")) {

                        args.putString("Area", "");
                    }

                    areaClearButton.setImageResource(R.drawable.ic_detail_refresh);
                }

                break;

            case 9:

                if (resultCode == Activity.RESULT_OK && data != null) {

                    clearCalvovio();

                    Bundle bundle = data.getExtras();
                    // When the picked title matches its group name, the row stands for a whole
                    // area rather than one calvovio. It is stored as Area, and CalvovioNo stays empty.
                    if (bundle.getString("Title").equals(bundle.getString("GroupName"))) {

                        // Area is overwritten with the group name and the label is rebuilt from
                        // City and that name. City is unchanged and the calvovio button stays
                        // cleared.
                        args.putString("Area", bundle.getString("GroupName"));
                        StringBuilder builder = new StringBuilder();
                        ViewUtils.appendBundleString(args, "City", builder, " / ");
                        areaButton.setText(builder.append(args.getString("Area")).toString());
                    } else {

                        // GroupName is saved into args next to the calvovio name and number.
                        args.putString("CalvovioName", bundle.getString("Title"));
                        args.putString("CalvovioNo", bundle.getString("Value"));
                        args.putString("GroupName", bundle.getString("GroupName"));

                        calvovioButton.setText(args.getString("CalvovioName"));
                        calvovioClearButton.setImageResource(R.drawable.ic_detail_refresh);
                        break;
                    }
                }

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This replaces the empty default Bundle. onCreate runs before onCreateView, so every view
        // setup reads the caller's arguments.
        args = getArguments();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Empties the maker keys, blanks the button and shows the next icon. It then cascades through
     * clearCarName and clearModel, because both of those queries are built from MakerCode.
     */
    public void clearMaker() {
        args.putString("MakerCode", "");
        args.putString("MakerName", "");
        makerNameButton.setText("");
        makerClearButton.setImageResource(R.drawable.ic_detail_next);

        clearCarName();
    }

    /**
     * The use kind has no dependents, so only its own keys and button are reset. The CatName value
     * written by case 2 is left in args.
     */
    public void clearUseKind() {
        args.putString("UseCode", "");
        args.putString("UseKind", "");
        useKindButton.setText("");
        useKindClearButton.setImageResource(R.drawable.ic_detail_next);
    }

    /**
     * Resets both the class and the car keys, since case 3 sets them together. It then clears the
     * model, whose query includes ClassCode and CarCode.
     */
    public void clearCarName() {
        args.putString("ClassCode", "");
        args.putString("ClassName", "");
        args.putString("CarCode", "");
        args.putString("CarName", "");
        carNameButton.setText("");
        carNameClearButton.setImageResource(R.drawable.ic_detail_next);

        clearModel();
    }

    public void clearModel() {
        args.putString("ModelCode", "");
        args.putString("ModelName", "");
        args.putString("GradeCode", "");
        args.putString("GradeName", "");
        modelNameButton.setText("");
        modelNameClearButton.setImageResource(R.drawable.ic_detail_next);
    }

    public void clearGas() {
        args.putString("GasCode", "");
        args.putString("Gas", "");
        gasButton.setText("");
        gasClearButton.setImageResource(R.drawable.ic_detail_next);
    }

    public void clearAutoGbn() {
        args.putString("AutoGbnCode", "");
        args.putString("AutoGbn", "");
        autoGbnButton.setText("");
        autoGbnClearButton.setImageResource(R.drawable.ic_detail_next);
    }

    public void clearColor() {
        args.putString("ColorCode", "");
        args.putString("Color", "");
        colorButton.setText("");
        colorClearButton.setImageResource(R.drawable.ic_detail_next);
    }

    public void clearArea() {
        // When the area button is not enabled, City, Area and the label are left exactly as they
        // are.
        if (areaButton.isEnabled()) {

            args.putString("City", "");
            args.putString("Area", "");
            areaButton.setText("");
            areaClearButton.setImageResource(R.drawable.ic_detail_next);
        }
    }

    /**
     * Does nothing while the calvovio button is disabled.
     */
    public void clearCalvovio() {
        if (calvovioButton.isEnabled()) {

            // Only CalvovioNo and CalvovioName are reset. The GroupName entry written by case 9
            // stays in args.
            args.putString("CalvovioNo", "");
            args.putString("CalvovioName", "");
            calvovioButton.setText("");
            calvovioClearButton.setImageResource(R.drawable.ic_detail_next);
        }
    }

    /**
     * Positions 0 to 20 step by 100. The int cast binds before the multiplication, so 10.5 gives
     * 10 * 100 = 1000. Positions 21 to 28 jump to fixed values from 3000 to 10000. Any other
     * value, such as 29 or 21.5, returns 0, and position 0 also returns 0. The label code treats 0
     * as an open bound.
     */
    public final int indexToPrice(float index) {
        int price = 0;

        if (index <= 20) {

            price = (int) index * 100;
        } else if (index == 21) {

            price = 3000;
        } else if (index == 22) {

            price = 4000;
        } else if (index == 23) {

            price = 5000;
        } else if (index == 24) {

            price = 6000;
        } else if (index == 25) {

            price = 7000;
        } else if (index == 26) {

            price = 8000;
        } else if (index == 27) {

            price = 9000;
        } else if (index == 28) {

            price = 10000;
        }

        return price;
    }

    /**
     * Counts back from the current year Y, read through android.text.format.Time. Position 20
     * gives Y, 19 gives Y-1 and 1 gives Y-19. A fraction is truncated after the subtraction, so
     * 15.5 gives Y-4.5, cut to Y-5. Position 0 and anything above 20, including the bar's end at
     * 21, return 0.
     */
    public final int indexToYear(float index) {
        int year = 0;

        Time time = new Time(Time.getCurrentTimezone());
        time.setToNow();
        year = time.year;

        if (index > 0 && index <= 20) {

            year = (int) (year - (20 - index));
        } else {

            year = 0;
        }

        return year;
    }

    public final void updateKmRange(int whatFlag, float position) {

        // Snaps the position to the nearest half step, which leaves the integer positions the bars
        // send unchanged. whatFlag 0 updates the lower bound and 1 the upper bound.
        float value = Math.round(position / 0.5f) * 0.5f;
        if (whatFlag == 0) {

            // The int cast applies before the multiplication. Position 7 gives 70000, printed as
            // 70,000km, and position 21 is above 20 and gives 0.
            minKmIndex = (value <= 20) ? (int) value * 10000 : 0;
        } else if (whatFlag == 1) {

            maxKmIndex = (value <= 20) ? (int) value * 10000 : 0;
        }

        DecimalFormat formatter = new DecimalFormat("#,##0");

        // Both bounds zero empties the label. Exactly one non-zero bound prints an open-ended
        // range, and two non-zero bounds print min ~ max. A minimum of 0 km from position 0
        // therefore counts as open.
        if (minKmIndex == 0 && maxKmIndex == 0) {

            kmText.setText("");
        } else if (minKmIndex == 0) {

            kmText.setText("~ " + formatter.format(maxKmIndex) + "km");
        } else if (maxKmIndex == 0) {

            kmText.setText(formatter.format(minKmIndex) + "km ~");
        } else {

            kmText.setText(formatter.format(minKmIndex) + "km ~ " + formatter.format(maxKmIndex) + "km");
        }

        if (whatFlag == 0) {

            // Stores the raw position, truncated to an int, so that onCreateView can put the thumb
            // back. Any whatFlag other than 0 writes the To key.
            args.putInt("FromKmValue", (int) position);
        } else {

            args.putInt("ToKmValue", (int) position);
        }
    }

    public final void updatePriceRange(int whatFlag, float position) {

        // Follows the same steps as updateKmRange, with indexToPrice doing the conversion. For
        // example, positions 12 and 25 give 1200 and 7000, printed with grouping as 1,200 and
        // 7,000 before the unit text.
        float value = Math.round(position / 0.5f) * 0.5f;
        if (whatFlag == 0) {

            minPriceIndex = indexToPrice(value);
        } else if (whatFlag == 1) {

            maxPriceIndex = indexToPrice(value);
        }

        DecimalFormat formatter = new DecimalFormat("#,##0");

        if (minPriceIndex == 0 && maxPriceIndex == 0) {

            priceText.setText("");
        } else if (minPriceIndex == 0) {

            priceText.setText("~ " + formatter.format(maxPriceIndex) + "만원");
        } else if (maxPriceIndex == 0) {

            priceText.setText(formatter.format(minPriceIndex) + "만원 ~");
        } else {

            priceText.setText(formatter.format(minPriceIndex) + "만원 ~ " + formatter.format(maxPriceIndex) + "만원");
        }

        if (whatFlag == 0) {

            args.putInt("FromDemoAmtValue", (int) position);
        } else {

            args.putInt("ToDemoAmtValue", (int) position);
        }
    }

    public final void updateYearRange(int whatFlag, float position) {

        // Follows the same steps with indexToYear. Years are printed with String.valueOf and no
        // DecimalFormat, so they appear without a thousands separator.
        float value = Math.round(position / 0.5f) * 0.5f;
        if (whatFlag == 0) {

            minYearIndex = indexToYear(value);
        } else if (whatFlag == 1) {

            maxYearIndex = indexToYear(value);
        }

        if (minYearIndex == 0 && maxYearIndex == 0) {

            yearText.setText("");
        } else if (minYearIndex == 0) {

            yearText.setText("~ " + String.valueOf(maxYearIndex) + "년식");
        } else if (maxYearIndex == 0) {

            yearText.setText(String.valueOf(minYearIndex) + "년식 ~");
        } else {

            yearText.setText(String.valueOf(minYearIndex) + "년식 ~ " + String.valueOf(maxYearIndex) + "년식");
        }

        if (whatFlag == 0) {

            args.putInt("FromYYValue", (int) position);
        } else {

            args.putInt("ToYYValue", (int) position);
        }
    }
}
