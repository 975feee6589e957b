/*
 * Relays a live stream's station lookup to Radio241005. A StationInfo result goes with the
 * captured item to showTrackInfo, while onError can only record the returned HTML in lastBadHtml.
 */
package com.lanrivel;

final class Radio241005_StationInfoListener implements
		com.lanrivel.StreamInfoTask.StationInfoListener {
	final Radio241005 outer;
	final AudioItem item;

	Radio241005_StationInfoListener(Radio241005 outer_, AudioItem item_) {
		super();
		outer = outer_;
		item = item_;
	}

	@Override
	public final void onStationInfo(StationInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned HTML in lastBadHtml; other codes are ignored.
		switch (code) {
			case -3 :
			case -1 : {
				outer.lastBadHtml = html;
				break;
			}
		}
	}
}
