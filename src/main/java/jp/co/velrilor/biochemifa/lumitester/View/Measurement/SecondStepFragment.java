package jp.co.velrilor.biochemifa.lumitester.View.Measurement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.BaseScreenFragment;

/**
 * ViewPagerの描画
 *
 */
public class SecondStepFragment extends BaseScreenFragment {
    /**
     * オーバーライド
     * @return view 表示させるビュー
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // layout_measurement_step_secondを返す
        return inflater.inflate(R.layout.layout_measurement_step_second, container, false);
    }
}
