/*
 * Checks that the manifest declares WXEntryActivity as exported under the app package and the
 * wxapi class name that the WeChat SDK addresses. It then checks that an explicit intent by that
 * name resolves to this class, and that the activity started from it comes up with that component.
 * The last check is that it is not finishing straight after create, start and resume.
 */
package uni.UNI8EB808A.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void intentByNameResolvesToExportedActivityThatStarts() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setComponent(
                new ComponentName("uni.UNI8EB808A", "uni.UNI8EB808A.wxapi.WXEntryActivity"));

        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        ActivityInfo activity = info.activityInfo;
        assertEquals(WXEntryActivity.class.getName(), activity.name);
        assertTrue(activity.exported);

        WXEntryActivity started = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        assertEquals(intent.getComponent(), started.getComponentName());
        assertTrue(!started.isFinishing());
    }
}
