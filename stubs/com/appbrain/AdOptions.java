// Stand-in for the AppBrain SDK's ad options (an ad service, not served).
package com.appbrain;

public class AdOptions
{
	public enum ScreenType
	{
		DIALOG
	}
}
