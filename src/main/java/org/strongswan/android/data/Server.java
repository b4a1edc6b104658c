/*
 * Holds one VPN server returned by the service: city, country, host name, IP address and
 * certificate, all set through the constructor.
 */
package org.strongswan.android.data;

public class Server {

    public String City;
    public String Country;
    public String Hostname;
    public String Ip;
    public String Certificate;

    public Server(String city, String country, String hostname, String ip, String cert){
        this.City = city;
        this.Country=country;
        this.Hostname=hostname;
        this.Ip=ip;
        this.Certificate=cert;

    }
}
