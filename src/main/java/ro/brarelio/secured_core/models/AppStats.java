package ro.brarelio.secured_core.models;

/**
 * Traffic figures in bytes, received (rx) and sent (tx), over mobile and Wi-Fi.
 */
public class AppStats {
    public long context_mobile_rx_bytes;
    public long context_wifi_rx_bytes;
    public long context_mobile_tx_bytes;
    public long context_wifi_tx_bytes;
}
