package unnamed;

/**
 * Outcomes of a connect call.
 */
public enum VpnState {
    /** The VPN service was started and the connection is under way. */
    STARTED,
    /** The user must give VPN consent in the app's screen first. */
    OPEN_APP,
    /** The connection could not be started; see {@link VpnManager#lastMessage}. */
    FAILED
}
