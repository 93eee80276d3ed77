/*
 * Builds one instance of each of twenty-two page fragments when the registry is constructed, and
 * hands out those same instances by integer id. Each getFragment call for an id returns the
 * identical object, so callers share one fragment per id for the registry's lifetime rather than
 * getting fresh pages.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common;

import java.util.HashMap;

import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Measurement.MeasurementPointDetailsFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Measurement.SyncFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.FirmwareUpdate.FirmwareUpdateFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.group.GroupSettingFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.settings.copyright.CopyrightDetailsFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.help.menu.HelpMenuFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.landing.LandingFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.login.LoginFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.notification.NotificationFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.connect.device.ConnectDeviceFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.measurement.MeasurePointSetFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.pointset.pointsetlist.PointSetListFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.settings.SettingsFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.password.ChangePasswordFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.account.ChangeUserFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.settings.datetime.DateTimeFormatFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.settings.display.DisplayFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.dataerase.MeasurementDataEraseFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.passwordlock.PasswordLockFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.settings.selftest.SelfTestFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.settings.temperature.TemperatureCompensationFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.testcourse.TestCourseFragment;

/**
 * This class holds instances of static fragments that can be used when needed.
 */
public class FragmentRegistry {
    /**
     *  Dictionary of fragments
     */
    private HashMap<Integer, Object> fragments = new HashMap<>();

    /**
    * Constructor
     * Fills the dictionary with available fragments
     **/
    public FragmentRegistry () {
        // Every fragment is created eagerly here, so building a registry constructs all pages at
        // once; the keys are the ids callers pass to getFragment.
        fragments.put(0, new DateTimeFormatFragment());
        fragments.put(1, new TemperatureCompensationFragment());
        fragments.put(2, new SelfTestFragment());
        fragments.put(3, new DisplayFragment());
        fragments.put(4, new MeasurementDataEraseFragment());
        fragments.put(5, new ChangeUserFragment());
        fragments.put(6, new ChangePasswordFragment());
        fragments.put(7, new PasswordLockFragment());
        fragments.put(8, new FirmwareUpdateFragment());
        fragments.put(9, new LoginFragment());
        fragments.put(10, new MeasurementPointDetailsFragment());
        fragments.put(11, new SyncFragment());
        fragments.put(12, new GroupSettingFragment());
        fragments.put(13, new ConnectDeviceFragment());
        fragments.put(14, new PointSetListFragment());
        fragments.put(15, new MeasurePointSetFragment());
        fragments.put(16, new NotificationFragment());
        fragments.put(17, new HelpMenuFragment());
        // Key 18 is not filled, so getFragment(18) returns null; keys run from 0 to 17 and then 19
        // to 22, and any id outside those also gives null.
        fragments.put(19, new CopyrightDetailsFragment());
        fragments.put(20, new LandingFragment());
        fragments.put(21, new TestCourseFragment());
        // The map values are typed Object, so the compiler does not check that each entry is a
        // Fragment, and getFragment casts on the way out.
        fragments.put(22, new SettingsFragment());
    }

    /**
     *
     * @param fragmentId Identifier of a fragment
     * @return Instance of the fragment or null if not found
     */
    public androidx.fragment.app.Fragment getFragment(int fragmentId) {
        // A missing key gives null; a stored value that is not an androidx.fragment.app.Fragment would throw
        // ClassCastException here.
        return (androidx.fragment.app.Fragment)fragments.get(fragmentId);
    }
}
