/*
 * Builds one instance of each of 27 screen fragments up front and keeps them in a map keyed by the
 * integer codes 0 to 26, so a caller turns a screen code into a fragment with getFragment().
 * Because each instance is created once per factory, repeated lookups of the same code on the same
 * factory return the same object, not a fresh fragment. Codes 13 and 16, which
 * MeasurementGuidActivity puts in its "fragment" intent extra, are the keys of
 * ConnectDeviceFragment and MeasurementNowFragment here.
 */
package jp.co.velrilor.biochemifa.lumitester.View.Common;

import java.util.HashMap;

import jp.co.velrilor.biochemifa.lumitester.View.FwUpdate.BluetoothFwUpdateFragment;
import jp.co.velrilor.biochemifa.lumitester.View.Measurement.MeasurementNowFragment;
import jp.co.velrilor.biochemifa.lumitester.View.Measurement.MeasurementPointDetailFragment;
import jp.co.velrilor.biochemifa.lumitester.View.Measurement.SyncFragment;
import jp.co.velrilor.biochemifa.lumitester.View.group.GroupSettingFragment;
import jp.co.velrilor.biochemifa.lumitester.View.copyright.CopyrightDetailsFragment;
import jp.co.velrilor.biochemifa.lumitester.View.copyright.CopyrightListFragment;
import jp.co.velrilor.biochemifa.lumitester.View.help.instruction.HelpDetailFragment;
import jp.co.velrilor.biochemifa.lumitester.View.help.instruction.InstructionListFragment;
import jp.co.velrilor.biochemifa.lumitester.View.help.menu.HelpMenuFragment;
import jp.co.velrilor.biochemifa.lumitester.View.landing.LandingFragment;
import jp.co.velrilor.biochemifa.lumitester.View.login.LoginFragment;
import jp.co.velrilor.biochemifa.lumitester.View.connect.ConnectDeviceFragment;
import jp.co.velrilor.biochemifa.lumitester.View.measurementpoint.PairingFragment;
import jp.co.velrilor.biochemifa.lumitester.View.measurer.MemberSettingFragment;
import jp.co.velrilor.biochemifa.lumitester.View.measurementdetail.MeasurementDetailFragment;
import jp.co.velrilor.biochemifa.lumitester.View.notice.NoticeDetailFragment;
import jp.co.velrilor.biochemifa.lumitester.View.account.ChangeUserFragment;
import jp.co.velrilor.biochemifa.lumitester.View.dataerase.DataEraseFragment;
import jp.co.velrilor.biochemifa.lumitester.View.settings.datetime.DateTimeFormatFragment;
import jp.co.velrilor.biochemifa.lumitester.View.settings.display.DisplaySettingsFragment;
import jp.co.velrilor.biochemifa.lumitester.View.password.ChangePasswordView;
import jp.co.velrilor.biochemifa.lumitester.View.passwordlock.PasswordLockFragment;
import jp.co.velrilor.biochemifa.lumitester.View.selftest.SelfTestFragment;
import jp.co.velrilor.biochemifa.lumitester.View.selftest.SelfTestProgressFragment;
import jp.co.velrilor.biochemifa.lumitester.View.tempcompensation.TemperatureFragment;
import jp.co.velrilor.biochemifa.lumitester.View.testcourse.TestCourseFragment;

/**
 * Fragmentのファクトリークラス
 *
 */
public class FragmentFactory {

    /**
     * Values are typed as Object, so nothing at compile time checks that an entry is a Fragment;
     * the cast happens only in getFragment(). Each key holds exactly one instance for the life of
     * the factory.
     */
    private HashMap<Integer, Object> fragments = new HashMap<>();

    /**
     * コンストラクタ
     */
    public FragmentFactory() {
        // Every fragment is constructed here, in the constructor, whether or not it is ever
        // requested. Keys run without gaps from 0; a new screen takes the next free number, and
        // reusing a number replaces the earlier entry because put overwrites.
        fragments.put(0, new DateTimeFormatFragment());
        fragments.put(1, new TemperatureFragment());
        fragments.put(2, new SelfTestFragment());
        fragments.put(3, new DisplaySettingsFragment());
        fragments.put(4, new DataEraseFragment());
        fragments.put(5, new ChangeUserFragment());
        fragments.put(6, new ChangePasswordView());
        fragments.put(7, new PasswordLockFragment());
        fragments.put(8, new BluetoothFwUpdateFragment());
        fragments.put(9, new LoginFragment());
        fragments.put(10, new MeasurementPointDetailFragment());
        fragments.put(11, new SyncFragment());
        fragments.put(12, new GroupSettingFragment());
        fragments.put(13, new ConnectDeviceFragment());
        fragments.put(14, new MemberSettingFragment());
        fragments.put(15, new PairingFragment());
        fragments.put(16, new MeasurementNowFragment());
        fragments.put(17, new MeasurementDetailFragment());
        fragments.put(18, new NoticeDetailFragment());
        fragments.put(19, new SelfTestProgressFragment());
        fragments.put(20, new HelpMenuFragment());
        fragments.put(21, new CopyrightListFragment());
        fragments.put(22, new CopyrightDetailsFragment());
        fragments.put(23, new LandingFragment());
        fragments.put(24, new InstructionListFragment());
        fragments.put(25, new HelpDetailFragment());
        fragments.put(26, new TestCourseFragment());
    }

    /**
     * Fragmentを取得する
     * @param code   フラグメントコード
     * @return  対象のFragment
     */
    public androidx.fragment.app.Fragment getFragment(int code) {
        // The int code is boxed to an Integer key. A code with no entry, such as 27 or -1, gives
        // null from HashMap.get, and casting null succeeds, so the caller gets null rather than an
        // exception. Example: getFragment(23) returns the LandingFragment made in the constructor.
        return (androidx.fragment.app.Fragment)fragments.get(code);
    }
}
