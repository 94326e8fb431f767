package com.selsaren.hnHeZhiJia.weiboapi;

public final class R {

	public R() {}
}
