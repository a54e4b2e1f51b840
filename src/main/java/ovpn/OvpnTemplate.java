package ovpn;

/**
 * The common part of every OpenVPN profile, appended after the method's own options.
 */
public final class OvpnTemplate {

    public static String getTemplate() {
        return "nobind\n"
                + "persist-key\n"
                + "persist-tun\n"
                + "resolv-retry infinite\n"
                + "reneg-sec 0\n";
    }
}
