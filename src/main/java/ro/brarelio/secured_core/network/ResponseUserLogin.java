/*
 * Login response; only the inherited error string is decoded.
 */
package ro.brarelio.secured_core.network;

public class ResponseUserLogin extends BaseResponse {
}
