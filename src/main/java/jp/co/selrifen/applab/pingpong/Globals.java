/*
 * Application-wide state holding whether a Bluetooth peer has connected.
 */
package jp.co.selrifen.applab.pingpong;

import android.app.Application;

public class Globals extends Application{

	// Bluetooth接続状態を保持
	boolean connect = false;

}
