/*
 * Shows the result synchronisation screen by inflating a fixed layout, with no further logic.
 */
package jp.co.velrilor.biochemifa.lumitester.View.Measurement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.NoButtonCommonFragment;

/**
 * SyncFragment class
 *
 * [目的]
 *  結果同期画面の表示
 *
 */
public class SyncFragment extends NoButtonCommonFragment {

    /**
     * attachToRoot is false because the fragment framework attaches the returned view to container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //----------------------------------------------------------------------
        // 固定レイアウトファイルを設定します。
        //----------------------------------------------------------------------
        View fragment_setting_sync =
                inflater.inflate(R.layout.layout_sync, container, false);

        return fragment_setting_sync;
    }

}
