/*
 * Provides an on-screen keypad for typing a vehicle registration number into an EditText that
 * takes no soft-keyboard input. Four button arrays drive the text: area keys set a leading area
 * name, group keys load five letters from hangulChars onto the character keys, a character key
 * replaces the one Hangul letter in place, and digit keys insert at the cursor. editListener
 * handles deleting, cursor moves, clearing, swapping which of wholeArea and localArea is visible,
 * and confirming. On confirm a number of 7 to 9 characters goes back to the host activity as its
 * result, with the PriviRaGbn argument, and the activity finishes.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.json.ViewUtils;

import com.syvanor.mcarman.R;

public class CarNoInputFragment extends Fragment {
    /**
     * Set in onCreateView; every listener uses it for alerts, back handling or returning the
     * result.
     */
    public AppCompatActivity activity;
    public EditText carNoInput;
    public Button confirmButton;
    public LinearLayout wholeArea;
    public LinearLayout localArea;
    public Button backButton;
    public Button clearButton;
    public Button leftButton;
    public Button rightButton;
    public Button completeButton;
    public Button areaButton;
    public Bundle arguments = new Bundle();

    /**
     * Sizes equal the buttons wired in onCreateView, 16 area, 15 group, 5 character and 10 digit
     * keys, and each setup loop uses the same bound.
     */
    public Button[] areaButtons = new Button[16];
    public Button[] hangulGroupButtons = new Button[15];
    public Button[] hangulCharButtons = new Button[5];
    public Button[] digitButtons = new Button[10];

    public static final int NONE = 0;


    /**
     * Fourteen groups of five in key order, so group g covers entries g*5 to g*5+4; empty strings
     * pad short groups and show as blank keys. Searches must skip them, because indexOf("") is
     * always 0.
     */
    public String hangulChars[] = {
            "가","거","고","구","","나","너","노","누","","다","더","도","두","","라","러","로","루","","마","머","모","무","","바","버","보","부","배","사","서","소","수","","아","어","오","우","","자","저","조","주","","차","처","초","추","","카","커","코","쿠","","타","터","토","투","","파","퍼","포","푸","","하","허","호","",""
    };

    /**
     * The area prefixes stripped from the text by areaListener and hangulCharListener; an area key
     * whose label is not listed here would not be removed on the next area pick.
     */
    public String areaNames[] = {
            "서울","경기","인천","강원","충북","대전","충남","대구","경북","부산","울산","경남","전북","광주","전남","제주"
    };

    /**
     * 레이아웃 생성 및 각 이벤트 핸들러 등록
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.co_carnoinputfragment, container, false);
        this.activity = (AppCompatActivity) getActivity();
        // Unlike every other view here, the area button is found through ViewUtils with the
        // preference file name rather than directly on the inflated view.
        this.areaButton =(Button)ViewUtils.findViewWithPrefs(this.activity, "MCarManPref", Context.MODE_PRIVATE, view, R.id.button_CarNoInputFragment_Area);

        this.carNoInput = (EditText) view.findViewById(R.id.editText_CarNoInputFragment_CarNo);
        this.confirmButton = (Button) view.findViewById(R.id.button_CarNoInputFragment_Confirm);
        this.wholeArea = (LinearLayout)view.findViewById(R.id.linearLayout_CarNoInputFragment_WholeArea);
        this.localArea = (LinearLayout)view.findViewById(R.id.linearLayout_CarNoInputFragment_LocalArea);
        LinearLayout keyPads = (LinearLayout)view.findViewById(R.id.linearLayout_CarNoInputFragment_Keypad);

        //가,나,다,라,타,파,하그룹선택버튼
        this.hangulGroupButtons[0] = (Button) view.findViewById(R.id.button_CarNoInputFragment_HangulA);
        this.hangulGroupButtons[1] = (Button) view.findViewById(R.id.button_CarNoInputFragment_HangulB);
        this.hangulGroupButtons[2] = (Button) view.findViewById(R.id.button_CarNoInputFragment_HangulC);
        this.hangulGroupButtons[3] = (Button) view.findViewById(R.id.button_CarNoInputFragment_HangulD);
        this.hangulGroupButtons[4] = (Button) view.findViewById(R.id.button_CarNoInputFragment_HangulE);
        this.hangulGroupButtons[5] = (Button) view.findViewById(R.id.button_CarNoInputFragment_HangulF);
        this.hangulGroupButtons[6] = (Button) view.findViewById(R.id.button_CarNoInputFragment_HangulG);
        this.hangulGroupButtons[7] = (Button) view.findViewById(R.id.button_CarNoInputFragment_HangulH);
        this.hangulGroupButtons[8] = (Button) view.findViewById(R.id.button_CarNoInputFragment_HangulI);
        this.hangulGroupButtons[9] = (Button) view.findViewById(R.id.button_CarNoInputFragment_HangulJ);
        this.hangulGroupButtons[10] = (Button) view.findViewById(R.id.button_CarNoInputFragment_HangulK);
        this.hangulGroupButtons[11] = (Button) view.findViewById(R.id.button_CarNoInputFragment_HangulL);
        this.hangulGroupButtons[12] = (Button) view.findViewById(R.id.button_CarNoInputFragment_HangulM);
        this.hangulGroupButtons[13] = (Button) view.findViewById(R.id.button_CarNoInputFragment_HangulN);
        this.hangulGroupButtons[14] = (Button) view.findViewById(R.id.button_CarNoInputFragment_HangulO);
        // All group keys share one listener, which tells them apart by view id.
        for(int i=0;i<15;i++) {
            this.hangulGroupButtons[i].setOnClickListener(this.hangulGroupListener);
        }

        //선택된 그룹의 한글 문자 버튼
        this.hangulCharButtons[0] = (Button) view.findViewById(R.id.button_CarNoInputFragment_Hangul1);
        this.hangulCharButtons[1] = (Button) view.findViewById(R.id.button_CarNoInputFragment_Hangul2);
        this.hangulCharButtons[2] = (Button) view.findViewById(R.id.button_CarNoInputFragment_Hangul3);
        this.hangulCharButtons[3] = (Button) view.findViewById(R.id.button_CarNoInputFragment_Hangul4);
        this.hangulCharButtons[4] = (Button) view.findViewById(R.id.button_CarNoInputFragment_Hangul5);
        for(int i=0;i<5;i++) {
            this.hangulCharButtons[i].setOnClickListener(this.hangulCharListener);
        }

        //지역버튼
        this.areaButtons[0] = (Button) view.findViewById(R.id.button_CarNoInputFragment_AreaSeoul);
        this.areaButtons[1] = (Button) view.findViewById(R.id.button_CarNoInputFragment_AreaIncheon);
        this.areaButtons[2] = (Button) view.findViewById(R.id.button_CarNoInputFragment_AreaGyeonggi);
        this.areaButtons[3] = (Button) view.findViewById(R.id.button_CarNoInputFragment_AreaGangwon);
        this.areaButtons[4] = (Button) view.findViewById(R.id.button_CarNoInputFragment_AreaDaegu);
        this.areaButtons[5] = (Button) view.findViewById(R.id.button_CarNoInputFragment_AreaKyungbuk);
        this.areaButtons[6] = (Button) view.findViewById(R.id.button_CarNoInputFragment_AreaKyongnam);
        this.areaButtons[7] = (Button) view.findViewById(R.id.button_CarNoInputFragment_AreaUlsan);
        this.areaButtons[8] = (Button) view.findViewById(R.id.button_CarNoInputFragment_AreaBusan);
        this.areaButtons[9] = (Button) view.findViewById(R.id.button_CarNoInputFragment_AreaDaejeon);
        this.areaButtons[10] = (Button) view.findViewById(R.id.button_CarNoInputFragment_AreaGwangju);
        this.areaButtons[11] = (Button) view.findViewById(R.id.button_CarNoInputFragment_AreaChungbuk);
        this.areaButtons[12] = (Button) view.findViewById(R.id.button_CarNoInputFragment_AreaChungnam);
        this.areaButtons[13] = (Button) view.findViewById(R.id.button_CarNoInputFragment_AreaJeolbuk);
        this.areaButtons[14] = (Button) view.findViewById(R.id.button_CarNoInputFragment_AreaJeolnam);
        this.areaButtons[15] = (Button) view.findViewById(R.id.button_CarNoInputFragment_AreaJeju);
        // Area keys insert their own label text, so the order of this array does not need to
        // follow areaNames.
        for(int i=0;i<16;i++) {
            this.areaButtons[i].setOnClickListener(this.areaListener);
        }

        // Index 9 is the 0 key; digits come from each button's label, so array order has no effect
        // on what is typed.
        this.digitButtons[0] = (Button) view.findViewById(R.id.button_CarNoInputFragment_1);
        this.digitButtons[1] = (Button) view.findViewById(R.id.button_CarNoInputFragment_2);
        this.digitButtons[2] = (Button) view.findViewById(R.id.button_CarNoInputFragment_3);
        this.digitButtons[3] = (Button) view.findViewById(R.id.button_CarNoInputFragment_4);
        this.digitButtons[4] = (Button) view.findViewById(R.id.button_CarNoInputFragment_5);
        this.digitButtons[5] = (Button) view.findViewById(R.id.button_CarNoInputFragment_6);
        this.digitButtons[6] = (Button) view.findViewById(R.id.button_CarNoInputFragment_7);
        this.digitButtons[7] = (Button) view.findViewById(R.id.button_CarNoInputFragment_8);
        this.digitButtons[8] = (Button) view.findViewById(R.id.button_CarNoInputFragment_9);
        this.digitButtons[9] = (Button) view.findViewById(R.id.button_CarNoInputFragment_0);
        for(int i=0;i<10;i++) {
            this.digitButtons[i].setOnClickListener(this.digitListener);
        }

        this.backButton = (Button) view.findViewById(R.id.button_CarNoInputFragment_Back);
        this.clearButton = (Button) view.findViewById(R.id.button_CarNoInputFragment_Clear);
        this.leftButton = (Button) view.findViewById(R.id.button_CarNoInputFragment_Left);
        this.rightButton = (Button) view.findViewById(R.id.button_CarNoInputFragment_Right);
        this.completeButton = (Button) view.findViewById(R.id.button_CarNoInputFragment_Complete);

        //지역선택 보여짐
        this.wholeArea.setVisibility(View.VISIBLE);
        this.localArea.setVisibility(View.INVISIBLE);

        this.backButton.setOnClickListener(this.editListener);
        this.leftButton.setOnClickListener(this.editListener);
        this.rightButton.setOnClickListener(this.editListener);
        this.clearButton.setOnClickListener(this.editListener);
        this.completeButton.setOnClickListener(this.editListener);

        // The colour is read from the MenuColorText entry of arguments, which onCreate has already
        // filled.
        ViewUtils.setButtonBackgroundFromBundle(this.arguments, "MenuColorText", this.areaButton);
        ViewUtils.setButtonBackgroundFromBundle(this.arguments, "MenuColorText", this.confirmButton);

        this.areaButton.setOnClickListener(this.editListener);
        this.confirmButton.setOnClickListener(this.editListener);

        this.carNoInput.setInputType(InputType.TYPE_NULL);   // 소프트 키보드 대신 화면 키패드로만 입력


        // With a null input type the field can still hold focus and get hardware keys; a released
        // back key goes to the activity's back handling and is consumed, and other keys pass
        // through.
        this.carNoInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if ( i == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP ) {
                    CarNoInputFragment.this.activity.onBackPressed();
                    return true;
                }
                return false;
            }
        });


        return view;
    }

    /**
     * 전달받은 인자 저장
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so the Bundle used there for button colours, and on confirm
        // for PriviRaGbn, is the one passed in rather than the empty default.
        this.arguments = getArguments();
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
     * 문자삭제, 좌, 우밀기, 초기화, 확인 각 버튼 이벤트 핸들러
     */
    public View.OnClickListener editListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Backspace: with a plain cursor it steps back one so the character before the cursor
            // is removed, e.g. "12가3" with the cursor at 3 deletes index 2 to 3, the "가"; with a
            // selection the selected range is removed. A cursor or selection starting at 0 does
            // nothing.
            if(v.getId() == CarNoInputFragment.this.backButton.getId()) {
                Editable editString = CarNoInputFragment.this.carNoInput.getText();
                int i = CarNoInputFragment.this.carNoInput.getSelectionStart();
                int j = CarNoInputFragment.this.carNoInput.getSelectionEnd();

                if(i >= 1) {
                    if(i == j) --i;
                    editString.delete(i, j);
                }
            }
            else if(v.getId() == CarNoInputFragment.this.leftButton.getId()) {
                // Moves the cursor one left of the selection start, collapsing any selection, and
                // stops at 0.
                int i = CarNoInputFragment.this.carNoInput.getSelectionStart();
                if(i < 1) return;

                CarNoInputFragment.this.carNoInput.setSelection(i - 1);
            }
            else if(v.getId() == CarNoInputFragment.this.rightButton.getId()) {
                // Moves one right of the selection end, stopping at the text length; with "1234"
                // and the cursor at 4 nothing changes.
                int i = CarNoInputFragment.this.carNoInput.getSelectionEnd();
                if(i >= CarNoInputFragment.this.carNoInput.getText().toString().length()) return;

                CarNoInputFragment.this.carNoInput.setSelection(i + 1);
            }
            else if(v.getId() == CarNoInputFragment.this.clearButton.getId()) {
                CarNoInputFragment.this.carNoInput.setText("");
            }
            else if(v.getId() == CarNoInputFragment.this.confirmButton.getId() || v.getId() == CarNoInputFragment.this.completeButton.getId()) {
                String carNo = CarNoInputFragment.this.carNoInput.getText().toString();

                // Only the length is checked, 7 to 9 characters inclusive and counting any area
                // prefix: "12가3456" has 7 and "서울12가3456" has 9, while any other length shows an
                // alert and keeps the screen open.
                if(carNo.length() < 7 || carNo.length() > 9) {
                    UiUtils.showAlert("차량번호 형식이 잘못되었습니다. 다시 입력해 주시기 바랍니다.", CarNoInputFragment.this.activity);
                    return;
                }

                // Returns the number and the caller's PriviRaGbn to whoever started the
                // activity, then finishes the whole activity, not only this fragment.
                Intent intent = new Intent();
                Bundle extras = new Bundle();

                extras.putString("CarNo", carNo);
                extras.putString("PriviRaGbn", CarNoInputFragment.this.arguments.getString("PriviRaGbn"));

                intent.putExtras(extras);
                CarNoInputFragment.this.activity.setResult(Activity.RESULT_OK, intent);
                CarNoInputFragment.this.activity.finish();
            }
            else if(v.getId() == CarNoInputFragment.this.areaButton.getId()) {
                // Swaps the two panels and relabels the key: "용도선택" while localArea is shown,
                // "지역선택" while wholeArea is shown.
                if(CarNoInputFragment.this.wholeArea.getVisibility() == View.VISIBLE) {
                    CarNoInputFragment.this.wholeArea.setVisibility(View.INVISIBLE);
                    CarNoInputFragment.this.localArea.setVisibility(View.VISIBLE);
                    CarNoInputFragment.this.areaButton.setText("용도선택");
                }
                else {
                    CarNoInputFragment.this.wholeArea.setVisibility(View.VISIBLE);
                    CarNoInputFragment.this.localArea.setVisibility(View.INVISIBLE);
                    CarNoInputFragment.this.areaButton.setText("지역선택");
                }

            }
        }
    };

    /**
     * 각 지역 클릭 이벤트핸들러
     */
    public View.OnClickListener areaListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The key's label is the prefix to insert; the label "전국" inserts none, so choosing it
            // just removes any area name already present.
            Button b = (Button)v;
            String areaName = (String) b.getText();
            if(areaName.equals("전국")) areaName = "";

            String substance = CarNoInputFragment.this.carNoInput.getText().toString();

            // Every listed area name is removed wherever it occurs before the chosen one is put in
            // front, e.g. "12가3456" picking 서울 becomes "서울12가3456", and then picking 부산 gives
            // "부산12가3456".
            for(int j=0;j<16;++j) substance = substance.replace(CarNoInputFragment.this.areaNames[j], "");

            CarNoInputFragment.this.carNoInput.setText(areaName + substance);
            // Cursor to the end so following digits append after the prefix.
            CarNoInputFragment.this.carNoInput.setSelection(CarNoInputFragment.this.carNoInput.getText().toString().length());

            // Any area pick returns the panels and the key label to their starting state.
            CarNoInputFragment.this.wholeArea.setVisibility(View.VISIBLE);
            CarNoInputFragment.this.localArea.setVisibility(View.INVISIBLE);
            CarNoInputFragment.this.areaButton.setText("지역선택");
        }
    };

    /**
     * 그룹버튼 클릭 이벤트 핸들러
     */
    public View.OnClickListener hangulGroupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each case copies the five entries starting at its group number times five onto the
            // character keys, e.g. HangulC fills entries 10 to 14; keys given an empty entry show
            // no text.
            switch(v.getId()) {
                case R.id.button_CarNoInputFragment_HangulA:
                    for(int i=0;i<5;++i) CarNoInputFragment.this.hangulCharButtons[i].setText(CarNoInputFragment.this.hangulChars[0 * 5 + i]);
                    break;
                case R.id.button_CarNoInputFragment_HangulB:
                    for(int i=0;i<5;++i) CarNoInputFragment.this.hangulCharButtons[i].setText(CarNoInputFragment.this.hangulChars[1 * 5 + i]);
                    break;
                case R.id.button_CarNoInputFragment_HangulC:
                    for(int i=0;i<5;++i) CarNoInputFragment.this.hangulCharButtons[i].setText(CarNoInputFragment.this.hangulChars[2 * 5 + i]);
                    break;
                case R.id.button_CarNoInputFragment_HangulD:
                    for(int i=0;i<5;++i) CarNoInputFragment.this.hangulCharButtons[i].setText(CarNoInputFragment.this.hangulChars[3 * 5 + i]);
                    break;
                case R.id.button_CarNoInputFragment_HangulE:
                    for(int i=0;i<5;++i) CarNoInputFragment.this.hangulCharButtons[i].setText(CarNoInputFragment.this.hangulChars[4 * 5 + i]);
                    break;
                case R.id.button_CarNoInputFragment_HangulF:
                    for(int i=0;i<5;++i) CarNoInputFragment.this.hangulCharButtons[i].setText(CarNoInputFragment.this.hangulChars[5 * 5 + i]);
                    break;
                case R.id.button_CarNoInputFragment_HangulG:
                    for(int i=0;i<5;++i) CarNoInputFragment.this.hangulCharButtons[i].setText(CarNoInputFragment.this.hangulChars[6 * 5 + i]);
                    break;
                case R.id.button_CarNoInputFragment_HangulH:
                    for(int i=0;i<5;++i) CarNoInputFragment.this.hangulCharButtons[i].setText(CarNoInputFragment.this.hangulChars[7 * 5 + i]);
                    break;
                case R.id.button_CarNoInputFragment_HangulI:
                    for(int i=0;i<5;++i) CarNoInputFragment.this.hangulCharButtons[i].setText(CarNoInputFragment.this.hangulChars[8 * 5 + i]);
                    break;
                case R.id.button_CarNoInputFragment_HangulJ:
                    for(int i=0;i<5;++i) CarNoInputFragment.this.hangulCharButtons[i].setText(CarNoInputFragment.this.hangulChars[9 * 5 + i]);
                    break;
                case R.id.button_CarNoInputFragment_HangulK:
                    for(int i=0;i<5;++i) CarNoInputFragment.this.hangulCharButtons[i].setText(CarNoInputFragment.this.hangulChars[10 * 5 + i]);
                    break;
                case R.id.button_CarNoInputFragment_HangulL:
                    for(int i=0;i<5;++i) CarNoInputFragment.this.hangulCharButtons[i].setText(CarNoInputFragment.this.hangulChars[11 * 5 + i]);
                    break;
                case R.id.button_CarNoInputFragment_HangulM:
                    for(int i=0;i<5;++i) CarNoInputFragment.this.hangulCharButtons[i].setText(CarNoInputFragment.this.hangulChars[12 * 5 + i]);
                    break;
                case R.id.button_CarNoInputFragment_HangulN:
                    for(int i=0;i<5;++i) CarNoInputFragment.this.hangulCharButtons[i].setText(CarNoInputFragment.this.hangulChars[13 * 5 + i]);
                    break;

            }
        }
    };


    /**
     * 한글 문자 클릭: 지역명은 앞에 두고 기존 한글 문자를 새 문자로 교체
     */
    public View.OnClickListener hangulCharListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button b = (Button)v;
            String hangulCh = (String) b.getText();
            // An empty label, from a padding entry, still gets past this check and is inserted as
            // nothing.
            if(hangulCh == null) return;

            String substance = CarNoInputFragment.this.carNoInput.getText().toString();
            int pos = 0;

            String areaName = "";
            // Only the first area name found is lifted out, and it is put back in front of the
            // rebuilt text.
            for(int j=0;j<16;++j) {
                if(substance.indexOf(CarNoInputFragment.this.areaNames[j]) >= 0) {
                    areaName = CarNoInputFragment.this.areaNames[j];
                    substance = substance.replace(CarNoInputFragment.this.areaNames[j], "");
                    break;
                }
            }

            // Finds the first non-empty table entry present in the text, records its index and
            // removes every occurrence of it; the length test keeps the empty entries, which
            // always match at 0, from being picked.
            for(int j=0;j<70;++j) {
                if(substance.indexOf(CarNoInputFragment.this.hangulChars[j]) >= 0 && CarNoInputFragment.this.hangulChars[j].length() > 0) {
                    pos = substance.indexOf(CarNoInputFragment.this.hangulChars[j]);
                    substance = substance.replace(CarNoInputFragment.this.hangulChars[j], "");
                    break;
                }
            }

            // The new letter goes back at the recorded index, or is appended when pos is still 0.
            // E.g. "서울12가3456" loses 서울 and 가, leaving "123456" with pos 2, so tapping 나 gives
            // "서울12나3456"; "12" with no letter and 가 tapped gives "12가".
            if(pos > 0) substance = substance.substring(0, pos) + hangulCh + substance.substring(pos);
            else substance += hangulCh;

            CarNoInputFragment.this.carNoInput.setText(areaName + substance);
            CarNoInputFragment.this.carNoInput.setSelection(CarNoInputFragment.this.carNoInput.getText().toString().length());
        }
    };


    /**
     * 숫자 클릭: 커서 위치에 삽입하거나 선택 영역을 교체
     */
    public View.OnClickListener digitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button b = (Button)v;
            String digit = (String) b.getText();

            Editable editString = CarNoInputFragment.this.carNoInput.getText();
            int iStart = CarNoInputFragment.this.carNoInput.getSelectionStart();
            int iStop = CarNoInputFragment.this.carNoInput.getSelectionEnd();

            // Away from the end a digit is inserted at the cursor or replaces the selection; at
            // the end it is appended. E.g. "12가456" with the cursor at 3 and 3 tapped gives
            // "12가3456".
            if(iStart != CarNoInputFragment.this.carNoInput.getText().toString().length()) {
                if(iStart == iStop) editString.insert(iStart, digit);
                else editString.replace(iStart, iStop, digit);
            }
            else editString.append(digit);
        }
    };


}
