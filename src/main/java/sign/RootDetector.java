package sign;

import java.io.File;

/**
 * 设备安全检测
 */
public class RootDetector
{
	private static final String[] suPaths = { "/system/bin/su", "/system/xbin/su", "/sbin/su" };

	/**
	 * @return false when an su binary is found, true otherwise
	 */
	public static boolean isSafeDevice()
	{
		for (String path : suPaths)
		{
			if (new File(path).exists())
				return false;
		}

		return true;
	}
}
