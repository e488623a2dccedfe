/*
 * Response with no fields beyond the inherited error string.
 */
package ro.brarelio.secured_core.network;

public class ResponseHistoryPost extends BaseResponse {
}
