package app.vpn;

import codec.CertCodec;
import codec.Codec;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import ovpn.OvpnTemplate;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class VpnSettings {
    public static VpnSettings shared = getInstance();
    public static int connectState = 0;
    public static int lastState = 0;

    public static int interval70Min = 4200;
    public static int interval2Hours = 7200;
    public static int interval3Hours = 10800;
    public static int interval6Hours = 21600;
    public static int interval12Hours = 43200;
    public static int intervalDay = 86400;

    private SharedPreferences prefs;
    private Context context;

    private static VpnSettings instance;

    private String buildRemoteLine(String remoteAddress) {
        StringBuffer sb = new StringBuffer();
        if ( isUseUdpMethod() == true ) { //udp
            sb.append( resolveHost( getMainServer() ) +" "+ getOvpnUdp() );
        } else if ( isUseSslTls() == true ) { // https tls
            sb.append( getHostServer() +" "+ getOvpnSsl());
        } else if ( isUseHttpTcp() == true || isUseDirectMethod() == true ) { // socks
            if ( isUni() == true ) {
                sb.append( resolveHost( remoteAddress ) +" "+ getOvpnTcp() );
            } else {
                sb.append( remoteAddress +" "+ getOvpnTcp());
            }
        } else {
            sb.append( getRemoteServer() +" "+ getOvpnTcp() );
        }
        return sb.toString();
    }
    private final StringBuffer buildConfigText( String connectHost, int connectPort ) {

        StringBuffer sb = new StringBuffer();

        if (isUseUdpMethod() == true) {
            sb.append("proto udp\n");
            sb.append("client\n");
            sb.append("dev tun\n");
            sb.append("cipher none\n");
            sb.append("auth none\n");
            sb.append("auth-user-pass\n");
            sb.append("ping-timer-rem\n");
            sb.append("redirect-gateway def1\n");
            sb.append("setenv CLIENT_CERT 0\n");
            sb.append("verb 3\n");
        } else if (isUseDirectMethod ()== true) {
            sb.append("proto tcp\n");
            sb.append("client\n");
            sb.append("dev tun\n");
            sb.append("cipher none\n");
            sb.append("auth none\n");
            sb.append("auth-user-pass\n");
            sb.append("ping-timer-rem\n");
            sb.append("redirect-gateway def1\n");
            sb.append("setenv CLIENT_CERT 0\n");
            sb.append("verb 4\n");
            sb.append(getOvpnAdd() + "\n");
            sb.append("http-proxy " + getRemoteServer() + " " + getSquidProxyPort() + "\n");
            sb.append("http-proxy-retry\n");
            sb.append("http-proxy-option CUSTOM-HEADER " + Codec.decodeLiteral("\u76bc\u76bc\u76bc\u76bc") + "\n");
            sb.append("http-proxy-option CUSTOM-HEADER " + Codec.decodeLiteral("\u76bc\u76bc") + getDirectHost() + Codec.decodeLiteral("\u76bc\u76bc") + "\n");
            sb.append("http-proxy-option CUSTOM-HEADER Host " + getDirectHost() + "\n");
            sb.append("http-proxy-option CUSTOM-HEADER X-Online-Host " + getDirectHost() + "\n");
            sb.append("http-proxy-option CUSTOM-HEADER X-Forward-Host " + getDirectHost() + "\n");
            sb.append("http-proxy-option CUSTOM-HEADER Connection Keep-Alive" + "\n");
            sb.append("http-proxy-option CUSTOM-HEADER Proxy-Connection Keep-Alive" + "\n");
        } else if (isUseSslTls() == true|| isUseHttpTcp() == true) {

            if ( isUni() ) {

                sb.append("http-proxy 127.0.0.1 1696\n");
                sb.append("route "+ resolveHost(getMainServer())+" 255.255.255.255 net_gateway"+"\n");
                sb.append("proto tcp\n");
                sb.append("client\n");
                sb.append("dev tun\n");
                sb.append("cipher none\n");
                sb.append("auth none\n");
                sb.append("auth-user-pass\n");
                sb.append("ping-timer-rem\n");
                sb.append("redirect-gateway def1\n");
                sb.append("setenv CLIENT_CERT 0\n");
                sb.append("verb 4\n");

            } else {

                if ( ! Codec.decodeStored( getPayload() ).contains("split")) {
                    if ( isXOvpn3() == true ) {
                        sb.append("http-proxy 127.0.0.1 1695\n");
                    } else {
                        sb.append("http-proxy 127.0.0.1 1697\n");
                    }
                    sb.append("proto tcp\n");
                    sb.append("client\n");
                    sb.append("dev tun\n");
                    sb.append("cipher none\n");
                    sb.append("auth none\n");
                    sb.append("auth-user-pass\n");
                    sb.append("ping-timer-rem\n");
                    sb.append("redirect-gateway def1\n");
                    sb.append("setenv CLIENT_CERT 0\n");
                    sb.append("verb 4\n");
                } else {
                    sb.append("proto tcp\n");
                    sb.append("client\n");
                    sb.append("dev tun\n");
                    sb.append("cipher none\n");
                    sb.append("auth none\n");
                    sb.append("auth-user-pass\n");
                    sb.append("ping-timer-rem\n");
                    sb.append("redirect-gateway def1\n");
                    sb.append("setenv CLIENT_CERT 0\n");
                    sb.append("http-proxy-timeout 1"+"\n");
                    sb.append("route 0.0.0.0 0.0.0.0 vpn_gateway"+"\n");
                    sb.append("route "+ resolveHost(getMainServer())+" 255.255.255.255 net_gateway"+"\n");
                    sb.append("connect-retry 2 300"+"\n");
                    sb.append("ifconfig-nowarn"+"\n");
                    sb.append("allow-recursive-routing"+"\n");
                    sb.append("dhcp-option DNS 8.8.8.8"+"\n");
                    sb.append("dhcp-option DNS 8.8.4.4"+"\n");

                    if ( isXOvpn3() == true ) {
                        sb.append("http-proxy 127.0.0.1 1695\n");
                    } else {
                        sb.append("http-proxy 127.0.0.1 1697\n");
                    }

                    sb.append("verb 4\n");
                }

            }

        } else {
            sb.append("proto tcp\n");
            sb.append("client\n");
            sb.append("dev tun\n");
            sb.append("cipher none\n");
            sb.append("auth none\n");
            sb.append("auth-user-pass\n");
            sb.append("ping-timer-rem\n");
            sb.append("redirect-gateway def1\n");
            sb.append("setenv CLIENT_CERT 0\n");
            sb.append("verb 4\n");
            sb.append(getOvpnAdd() +"\n");
            sb.append("http-proxy " +getRemoteServer()+" "+ getSquidProxyPort() +"\n");
            sb.append("http-proxy-retry\n");
            sb.append("http-proxy-option CUSTOM-HEADER "+ Codec.decodeLiteral("\u76bc\u76bc\u76bc\u76bc") +"\n");
            sb.append("http-proxy-option CUSTOM-HEADER "+ Codec.decodeLiteral("\u76bc\u76bc") + getDirectHost() + Codec.decodeLiteral("\u76bc\u76bc") +"\n");
            sb.append("http-proxy-option CUSTOM-HEADER Host "+ getDirectHost() +"\n");
            sb.append("http-proxy-option CUSTOM-HEADER X-Online-Host "+ getDirectHost() +"\n");
            sb.append("http-proxy-option CUSTOM-HEADER X-Forward-Host "+ getDirectHost() +"\n");
            sb.append("http-proxy-option CUSTOM-HEADER Connection Keep-Alive" +"\n");
            sb.append("http-proxy-option CUSTOM-HEADER Proxy-Connection Keep-Alive" +"\n");
        }

        return sb;
    }
    // Full profile: remote line, method-specific options, template and certificate data
    public final String buildProfile( String connectHost, int connectPort ) {

        StringBuffer remoteLine = new StringBuffer().append("remote "+ connectHost +" \n");
        StringBuffer configLine = new StringBuffer().append( buildConfigText(connectHost.split( " " )[0], connectPort )).append( OvpnTemplate.getTemplate()).append(getCertData());

        return ""+ remoteLine + configLine;
    }
    public final String buildDefaultConfig() {
        return buildRemoteConfig( getRemoteServer(), getSquidProxyPort() );
    }
    public final String buildRemoteConfig( String proxyHost, int proxyPort ) {
        String remoteLine = buildRemoteLine( proxyHost );
        return buildProfile( remoteLine, proxyPort );
    }
    public final StringBuffer getCertData() {
        return new StringBuffer().append(CertCodec.decode(shared.getString("CertData", "")));
    }

    public void init( Context con ) {
        this.context = con;
        this.prefs = PreferenceManager.getDefaultSharedPreferences( con );
    }

    private static VpnSettings getInstance() {
        if ( instance == null ) {
            instance = new VpnSettings();
        }
        return instance;
    }

    public String getString(String field, String def) {
        return prefs.getString(field, def);
    }

    public boolean getBoolean(String field, boolean def) {
        return prefs.getBoolean(field, def);
    }

    public void putString2(String field, String value) {
        prefs.edit().putString(field, value).apply();
    }

    public void putBoolean2(String field, boolean value) {
        prefs.edit().putBoolean(field, value).apply();
    }

    public void setJk( String value ) {
        putString2("J_K", value);
    }
    public String getJk() {
        return getString("J_K", "");
    }
    public boolean isUseSslTls() {
        return getBoolean("use_ssl_tls", false);
    }
    public boolean isUseDirectMethod() {
        return getBoolean("use_direct_method", false);
    }
    public boolean isUseUdpMethod() {
        return getBoolean("use_udp_method", false);
    }
    public int getDefaultPort() {
        return 1697;
    }
    public int getBufferSize() {
        return 1024 * 64;
    }
    public int getChunkSize() {
        return 1024 * 32;
    }
    public boolean isReconnectMode() {
        return getBoolean("reconnect_mode", false);
    }
    public String getJPackage() { return getString("J_PACKAGE", ""); }
    public String getPk() {
        return getString("P_K", "");
    }
    public String getUploadX() {
        return getString("UPLOADX", "1");
    }
    public String getSk() {
        return getString("S_K", "");
    }
    public String getXm() {
        return getString("X_M", "");
    }
    public String getSquid() { return getString("SQUID", ""); }
    public String getPayload() { return getString("PAYLOAD", ""); }
    public boolean isUseHttpTcp() {
        return getBoolean("use_http_tcp", false);
    }

    public String getMainServer() { return getString("MAIN_SERVER", ""); }
    public String getMainServerName() { return getString("MAIN_SERVER_NAME", ""); }
    public String getRemoteServer() { return getString("REMOTE_SERVER", ""); }
    public String getDirectHost() { return Codec.decodeStored(getString("DIRECT_HOST", "")); }
    public String getHostServer() { return getString("HOST_SERVER", ""); }
    public String getDevMsg() { return getString("DEVMSG", ""); }
    public String getCpayload() { return getString("CPAYLOAD", ""); }
    public String getCserver() { return getString("CSERVER", ""); }
    public String getCuser() { return getString("CUSER", ""); }
    public String getCpass() { return getString("CPASS", ""); }
    public String getCrp() { return getString("CRP", ""); }
    public String getCsni() { return getString("CSNI", ""); }
    public String getCpr() { return getString("CPR", ""); }
    public String getDownl() { return getString("DOWNL", "1"); }
    public String getRw() { return getString("RW", "196608"); }
    public String getEFx() { return getString("E_FX", "1024"); }
    public String getETimer() { return getString("E_TIMER", "45"); }
    public String getECountdown() { return getString("E_COUNTDOWN", getETimer()); }
    public String getEPolipo() { return getString("E_POLIPO", "Polipo Logs"); }
    public String getSquidProxy() { return getString("SQUID_PROXY", ""); }
    public String getSniHost() { return getString("SNI_HOST", ""); }
    public String getOvpnAdd() { return getString("OVPN_ADD", ""); }
    public String getOvpnCustom() { return getString("OVPN_CUSTOM", ""); }
    public String getOvpnSsl() { return getString("OVPN_SSL", ""); }
    public String getOvpnUdp() { return getString("OVPN_UDP", ""); }
    public String getOvpnTcp() { return getString("OVPN_TCP", ""); }
    public String getJxSearch() { return getString("JXSEARCH", ""); }

    public String getHttpValidity() { return getString("HTTPValidity", ""); }
    public String getSocksUser() { return getString("SOCKSuser", ""); }
    public String getSocksPass() { return getString("SOCKSpass", ""); }
    public String getSocksStat() { return getString("SOCKSTAT", "Connecting"); }
    public String getSocksValidity() { return getString("SOCKSValidity", "Validity: -- Days Left"); }
    public String getVconf() { return getString("VCONF", ""); }
    public boolean isLoadAds() {
        return getBoolean("LOAD_ADS", false);
    }
    public boolean isTrigger() {
        return getBoolean("JX_TRIGGER", true);
    }
    public boolean isAuto() {
        return getBoolean("JX_AUTO", false);
    }
    public boolean isCustom() {
        return getBoolean("JX_CUSTOM", false);
    }
    public boolean isXFirst() {
        return getBoolean("JX_XFIRST", true);
    }
    public boolean isV2ray() {
        return getBoolean("JX_V2RAY", false);
    }
    public boolean isJxF() {
        return getBoolean("JX_F", false);
    }

    public boolean isUni() {
        return getBoolean("JX_UNI", false);
    }
    public boolean isGuard() {
        return getBoolean("JX_GUARD", false);
    }
    public boolean isXOvpn3() {
        return getBoolean("JX_XOVPN3", true);
    }
    public boolean isNotif() {
        return getBoolean("JXNOTIF", false);
    }
    public boolean isWss() {
        return getBoolean("JX_WSS", false);
    }
    public boolean isSi() {
        return getBoolean("JX_SI", false);
    }
    public boolean isNew() {
        return getBoolean("JXNEW", false);
    }
    public boolean isChange() {
        return getBoolean("JX_CHANGE", false);
    }
    public boolean isStopVpn() {
        return getBoolean("JX_STOPVPN", false);
    }
    public boolean isSocks5() {
        return getBoolean("JX_SOCKS5", false);
    }
    public boolean isStc() {
        return getBoolean("JX_STC", false);
    }
    public boolean isVirus() {
        return getBoolean("JX_VIRUS", false);
    }
    public boolean isRoot() {
        return getBoolean("JXROOT", false);
    }
    public boolean isXSocks() { return getBoolean("JX_XSOCKS", false); }

    public int getSquidProxyPort() {
        return Integer.valueOf(getSquidProxy().split(":")[1]);
    }
    public String getSquidProxyHost() {
        return getSquidProxy().split(":")[0];
    }
    public String getSniHostNameLegacy() {
        return getSniHost().split(":")[0];
    }
    public int getETimerMillis() {
        return Integer.valueOf( getETimer()+ "000" );
    }
    public int getEFxInt() {
        return Integer.valueOf( getEFx() );
    }

    public void setSk(String value) {
        putString2( "S_K", value );
    }
    public void setUseSslTls(boolean value) {
        putBoolean2( "use_ssl_tls", value );
    }
    public void setUseDirectMethod(boolean value) {
        putBoolean2( "use_direct_method", value );
    }
    public void setUseUdpMethod(boolean value) {
        putBoolean2( "use_udp_method", value );
    }
    public void setUseHttpTcp(boolean value) {
        putBoolean2( "use_http_tcp", value );
    }
    public void setPk(String value) {
        putString2( "P_K", value );
    }
    public void setUploadX(String value) {
        putString2( "UPLOADX", value );
    }
    public void setJPackage(String value) { putString2("J_PACKAGE", value); }
    public void setXm(String value) {
        putString2( "X_M", value );
    }
    public void setSquid(String value) { putString2("SQUID", value); }
    public void setPayload(String value) { putString2("PAYLOAD", value); }
    public void setSocks5(boolean value) {
        putBoolean2( "JX_SOCKS5", value );
    }
    public void setStats(boolean value) {
        putBoolean2( "JX_STATS", value );
    }
    public void setStc(boolean value) {
        putBoolean2( "JX_STC", value );
    }
    public void setSi(boolean value) {
        putBoolean2( "JX_SI", value );
    }
    public void setJxSearch(String value) { putString2("JXSEARCH", value); }
    public void setSniHost(String value) { putString2("SNI_HOST", value); }
    public void setSniLogs(String value) { putString2("SNI_LOGS", value); }
    public void setSocksStat(String value) { putString2("SOCKSTAT", value); }
    public void setJxF(boolean value) {
        putBoolean2( "JX_F", value );
    }
    public void setSocksPass(String value) { putString2("SOCKSpass", value); }
    public void setAuto(boolean value) {
        putBoolean2( "JX_AUTO", value );
    }
    public void setSocksUser(String value) { putString2("SOCKSuser", value); }
    public void setSocksValidity(String value) { putString2("SOCKSValidity", value); }
    public void setECat(String value) { putString2("E_CAT", value); }
    public void setSquidProxy(String value) { putString2("SQUID_PROXY", value); }
    public void setConState(boolean value) {
        putBoolean2( "JX_CON_STATE", value );
    }
    public void setCustom(boolean value) {
        putBoolean2( "JX_CUSTOM", value );
    }
    public void setCpr(String value) { putString2("CPR", value); }
    public void setCpass(String value) { putString2("CPASS", value); }
    public void setETimer(String value) { putString2("E_TIMER", value); }
    public void setCpayload(String value) { putString2("CPAYLOAD", value); }
    public void setTrigger(boolean value) {
        putBoolean2( "JX_TRIGGER", value );
    }
    public void setCrp(String value) { putString2("CRP", value); }
    public void setCserver(String value) { putString2("CSERVER", value); }
    public void setUni(boolean value) {
        putBoolean2( "JX_UNI", value );
    }
    public void setCsni(String value) { putString2("CSNI", value); }
    public void setCuser(String value) { putString2("CUSER", value); }
    public void setV2ray(boolean value) {
        putBoolean2( "JX_V2RAY", value );
    }
    public void setDefHost(String value) { putString2("DEF_HOST", value); }
    public void setVconf(String value) { putString2("VCONF", value); }
    public void setDirectHost(String value) { putString2("DIRECT_HOST", value); }
    public void setWss(boolean value) {
        putBoolean2( "JX_WSS", value );
    }
    public void setEJx(String value) { putString2("E_JX", value); }
    public void setDownl(String value) { putString2("DOWNL", value); }
    public void setXFirst(boolean value) {
        putBoolean2( "JX_XFIRST", value );
    }
    public void setEFx(String value) { putString2("E_FX", value); }
    public void setXSocks(boolean value) {
        putBoolean2( "JX_XSOCKS", value );
    }
    public void setHostServer(String value) { putString2("HOST_SERVER", value); }
    public void setHttpValidity(String value) { putString2("HTTPValidity", value); }
    public void setPayloadLogs(String value) { putString2("PAYLOAD_LOGS", value); }
    public void setLoadAds(boolean value) {
        putBoolean2( "LOAD_ADS", value );
    }
    public void setMainServer(String value) { putString2("MAIN_SERVER", value); }
    public void setMainServerName(String value) { putString2("MAIN_SERVER_NAME", value); }
    public void setChange(boolean value) {
        putBoolean2( "JX_CHANGE", value );
    }
    public void setNew(boolean value) {
        putBoolean2( "JXNEW", value );
    }
    public void setNotif(boolean value) {
        putBoolean2( "JXNOTIF", value );
    }
    public void setXOvpn3(boolean value) {
        putBoolean2( "JX_XOVPN3", value );
    }
    public void setOvpnAdd(String value) { putString2("OVPN_ADD", value); }
    public void setOvpnCustom(String value) { putString2("OVPN_CUSTOM", value); }
    public void setOvpnTcp(String value) { putString2("OVPN_TCP", value); }
    public void setOvpnUdp(String value) { putString2("OVPN_UDP", value); }
    public void setOvpnSsl(String value) { putString2("OVPN_SSL", value); }
    public void setRw(String value) { putString2("RW", value); }
    public void setReconnectMode(boolean value) {
        putBoolean2( "reconnect_mode", value );
    }
    public void setRemoteServer(String value) { putString2("REMOTE_SERVER", value); }
    public String getLastNotice() { return getString("LAST_NOTICE", ""); }
    public void setLastNotice(String value) { putString2("LAST_NOTICE", value); }
    public void setConnectionStatus(String value) { putString2("CONNECTION_STATUS", value); }
    public static Inet4Address firstIpv4(InetAddress[] addrs) {
        for (InetAddress a : addrs) {
            if (a instanceof Inet4Address) {
                return (Inet4Address) a;
            }
        }
        return null;
    }
    // Returns the first IPv4 address of the host, or the host unchanged if none is found
    public String resolveHost(String hostname){
        InetAddress[] addresses = new InetAddress[0];
        try {
            addresses = InetAddress.getAllByName( hostname );
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        String ip = hostname;
        try{
            ip = firstIpv4(addresses).getHostAddress();
        }catch (Exception e){
            e.printStackTrace();
            String err = String.valueOf(e);
            if ( err.contains("on a null object reference") ) {
                ip = hostname;
            }
        }


        return ip;
    }
}
