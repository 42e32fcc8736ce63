/*
 * Server environment choice; login code compares ints to these ordinals, ALPHA 0, REAL 1.
 */
package jp.co.ixrorio.oauth.login.sdk;

/** SDKはとりあえずalphaとrealの2つだけ対応 */
public enum NetworkEnvType {
	ALPHA,
	REAL
}
