/*
 * Switches the launcher icon by enabling one activity or alias in the app's own package and then
 * disabling every other launcher entry. Every outcome resolves the promise, and failures come back
 * as isSuccess false with a message. The target is searched among all declared activities,
 * including disabled ones, and is enabled before a LAUNCHER query disables the rest.
 */
package uts.sdk.modules.uniChangeIcon

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.console
import io.dcloud.uts.toDeferred
import kotlinx.coroutines.Deferred

fun createResult(success: Boolean, message: String): ChangeIconResult {
	return ChangeIconResult(isSuccess = success, message = message);
}

fun changeIcon(iconName: String?): UTSPromise<ChangeIconResult> {
	return UTSPromise(fun(resolve, reject) {
		if (iconName == null) {
			resolve(createResult(false, "Android 不支持传入 null，请使用 DefaultIcon 恢复默认图标"));
			return;
		}

		val activity = UTSAndroid.getUniActivity()!!;
		val context = activity.getApplicationContext();
		val pm = context.getPackageManager();
		val packageName = context.getPackageName();

		console.log("[uni-change-icon] PackageName: ${packageName}");
		console.log("[uni-change-icon] Input IconName: ${iconName}");

		val activities: Array<ActivityInfo>?;
		try {
			// GET_DISABLED_COMPONENTS is needed so currently disabled aliases appear; without it
			// an inactive icon could never be selected.
			val info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES or PackageManager.GET_DISABLED_COMPONENTS);
			activities = info.activities;
		} catch (e: Throwable) {
			console.error("[uni-change-icon] getPackageInfo failed: " + e)
			resolve(createResult(false, "获取包信息失败: ${e}"));
			return;
		}

		if (activities == null) {
			console.error("[uni-change-icon] No activities found!")
			resolve(createResult(false, "未找到任何 Activity"));
			return;
		}

		var targetComponent: ComponentName? = null;
		var currentEnabledClass = "";

		for (act in activities) {
			val className = act.name;
			console.log("[uni-change-icon] Found Activity/Alias: ${className}, Enabled: ${act.enabled}");

			// A name containing a dot must equal the full class name, while a bare name matches by
			// suffix after a dot: "IconA" matches "com.x.IconA" but not "com.x.MyIconA". Only the
			// first match is used.
			val isMatch = if ( iconName.indexOf(".") >= 0) {
				className == iconName;
			} else {
				className.endsWith("." + iconName);
			};

			if (isMatch) {
				targetComponent = ComponentName(packageName, className);
				currentEnabledClass = className;
				console.log("[uni-change-icon] Enabling target first: ${className}");
				// Enabling the target before disabling others means at least one launcher entry
				// stays enabled at every moment.
				pm.setComponentEnabledSetting(targetComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
				break;
			}
		}

		if (targetComponent == null) {
			console.error("[uni-change-icon] Target component not found for: ${iconName}")
			resolve(createResult(false, "未找到目标组件: ${iconName}"));
			return;
		}

		// 禁用所有非当前页面的入口
		val intent = Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(packageName);

		val launchActivities = pm.queryIntentActivities(intent, 0);

		for (i in 0 until launchActivities.size) {
			val resolveInfo = launchActivities[i];
			val className = resolveInfo.activityInfo.name;

			// The newly enabled target is skipped here by comparing class names.
			if (className != currentEnabledClass) {
				val oldComponent = ComponentName(packageName, className);
				console.log("[uni-change-icon] Disabling old active launcher: ${className}");
				// DONT_KILL_APP：不杀进程
				pm.setComponentEnabledSetting(oldComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}
		}

		resolve(createResult(true, "图标切换成功"));
	});
}

/**
 * Adapts the promise into a Deferred so coroutine callers can await the same result.
 */
suspend fun changeIconByJs(iconName: String?): Deferred<ChangeIconResult> = changeIcon(iconName).toDeferred();
