package jp.co.velrilor.biochemifa.lumitester.View.Measurement;

import jp.co.velrilor.biochemifa.lumitester.View.Common.BaseScreenFragment;

/**
 * 取説ガイド
 *
 */
public class GuidPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    // 各フラグメントの対応するページ番号
    private final int firstPage = 0;        // FirstStepFragment
    /**
     * These constants are case labels and must stay compile-time constants and distinct.
     */
    private final int secondPage = 1;       // SecondStepFragment
    private final int thirdPage = 2;        // ThirdStepFragment
    private final int fourthPage = 3;       // FourthStepFragment
    private final int fifthPage = 4;       // FifthStepFragment
    private final int sixthPage = 5;       // SixthStepFragment

    // コンストラクタ
    public GuidPagerAdapter(androidx.fragment.app.FragmentManager fm) {
        super(fm);
    }

    // 各ページごとの Fragment オブジェクトを新規生成して返却
    @Override
    public androidx.fragment.app.Fragment getItem(int position) {

        // A position outside 0 to 5 returns null. This cannot happen while getCount() returns 6.
        BaseScreenFragment fragment = null;

        switch( position ) {

            case firstPage :
                fragment = new FirstStepFragment();
                break;

            case secondPage :
                fragment = new SecondStepFragment();
                break;

            case thirdPage :
                fragment = new ThirdStepFragment();
                break;

            case fourthPage :
                fragment = new FourthStepFragment();
                break;

            case fifthPage :
                fragment = new FifthStepFragment();
                break;

            case sixthPage :
                fragment = new SixthStepFragment();
                break;

            default :
        }
        return fragment;
    }

    // 全ページ数を取得（画面下の dot 表示に使用）
    @Override
    public int getCount() {
        // This count must match the number of cases in getItem() and in the activity's step label
        // switch; a 7th page needs all three updated.
        return 6;
    }
}
