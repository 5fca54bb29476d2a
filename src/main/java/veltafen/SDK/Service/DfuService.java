package veltafen.SDK.Service;

import android.app.Activity;

import b.a.a.a.a_2;

public class DfuService extends a_2 {
	@Override
	protected Class<? extends Activity> a() {
		return null;
	}
}
