package app.mitavo;

import android.view.View;
import android.widget.EditText;

import app.json.ViewUtils;

import com.syvanor.mcarman.R;

/**
 * 메모 저장 버튼 클릭 리스너
 */

public class MemoSaveListener implements View.OnClickListener {
    public final CareCarFragment host;

    public MemoSaveListener(CareCarFragment owner) {
        host = owner;
    }

    //car save action Thread 호출하기
    @Override
    public void onClick(View v) {
        //parameter 만들기: 이용자 정보|:|기타정보 코드|:|차량관리 이름|:|메모|:| 순
        StringBuilder loadParameters = new StringBuilder();
        // The parameter order must be: user info, code 101002, car DemoNo, memo. Each field
        // ends with "|:|".
        ViewUtils.appendAltInfoAndSuffix(host.userSession, loadParameters, "|:|101002|:|"); //기타정보 코드 번호로 메모구분하기
        // selectedIndex must be a valid position in carAdapter when the button is pressed.
        String carId = host.carAdapter.getCarItem(host.selectedIndex).carId;
        loadParameters.append(carId).append("|:|"); //가공전 차량관리 이름
        String parameters = ViewUtils.appendEditTextValue((EditText) host.dialogView.findViewById(R.id.edittext_CoDialog_Memo), loadParameters, "|:|");

        host.new CarActionTask(host.selectedIndex, "memoSave", ((EditText) host.dialogView.findViewById(R.id.edittext_CoDialog_Memo)).getText().toString()).execute("isp_MobileCarSave_A", parameters);
        // The dialog is cancelled right after the save is started. The memo text has already been
        // read from its view by then.
        host.dialog.cancel();
    }
}
