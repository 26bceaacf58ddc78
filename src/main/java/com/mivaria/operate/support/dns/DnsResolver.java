/*
 * Resolves one host name to a DnsModel; HttpDnsResolver reports its failures inside the model
 * instead of throwing.
 */
package com.mivaria.operate.support.dns;

interface DnsResolver {

    DnsModel resolve(String hostName);
}
