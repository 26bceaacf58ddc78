/*
 * Holds one host name's resolution result: the parsed addresses, an absolute expiry time, the
 * provider tag and any error. Resolvers fill it through addAddress(es) and setTtl. Callers use
 * isValid for reusing a cached result and isAvailable for accepting a fresh one, and read
 * getAddress only after those checks pass. The empty flag, error and expiry are kept
 * independently, and each check combines them.
 */
package com.mivaria.operate.support.dns;

import com.mivaria.operate.support.AlLog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

class DnsModel {

    // ================================================================================
    // Constants
    // ================================================================================

    public static final String aliYunProvider = "AliYun";

    public static final String tencentProvider = "Tencent";

    public static final String localProvider = "Local";

    public static final int noErrorCode = -1;

    /**
     * TTL that TxDnsResolver passes as the fallback when parsing a response's TTL text.
     */
    public static final int defaultTtlSeconds = 60;

    // ================================================================================
    // Properties
    // ================================================================================

    // Data provider for HTTP-DNS service, such as Tencent, AliYun, Local.
    public String mType = localProvider;

    // Empty flag for host IPs.
    public boolean mEmptyIps;

    // Expiration timestamp in milliseconds, will be compared with system timestamp.
    public long mExpiredAt;

    // Host name for HTTP-DNS cached.
    public String mHostName;

    // List of IPs for host name resolving.
    public final List<InetAddress> mInetAddresses = new ArrayList<>();

    // Optional for exception log.
    public Throwable mError;

    // Optional for exception error code.
    public int mErrorCode;

    // ================================================================================
    // Constructors
    // ================================================================================

    public DnsModel(final String hostName) {
        // mExpiredAt stays 0 and mEmptyIps false until filled, so a model built here fails isValid
        // until setTtl is called.
        mHostName = hostName;
    }

    public DnsModel(final Throwable error, final int errorCode) {
        mError = error;
        mErrorCode = errorCode;

        // An error model is also marked empty, so both isValid and isAvailable reject it.
        mEmptyIps = true;
    }

    // ================================================================================
    // Setters & Getters
    // ================================================================================

    public DnsModel setType(final String type) {
        mType = type;

        // Returns this so that a resolver can chain the call onto the model it returns.
        return this;
    }

    // ================================================================================
    // Methods
    // ================================================================================

    /**
     * Get the first one of resolved InetAddress.
     *
     * @return first one.
     */
    public InetAddress getAddress() {
        // ArrayList.get throws IndexOutOfBoundsException when no address was stored. The first
        // address added wins, which is the order the response listed them.
        return mInetAddresses.get(0);
    }

    /**
     * Set TTL(Time To Live) for HTTP-DNS.
     *
     * @param ttlSeconds seconds of TTL.
     */
    public void setTtl(final int ttlSeconds) {
        // The 1000L multiplier makes the product a long, so large TTLs cannot overflow int. For
        // example, 60 gives now + 60000 ms, counted from this call.
        mExpiredAt = System.currentTimeMillis() + ttlSeconds * 1000L;
    }

    /**
     * Convert multiple IP strings to InetAddress in list.
     *
     * @param ips IP strings.
     */
    public void addAddresses(final String[] ips) {
        try {
            // The flag is cleared up front and recomputed only on failure, so it ends false
            // whenever at least one address was stored.
            mEmptyIps = false;

            // A name that fails to parse stops the loop: entries before it stay, and entries after
            // it are not added.
            for (String i : ips) {
                mInetAddresses.add(InetAddress.getByName(i));
            }
        } catch (UnknownHostException e) {
            // For example, with ips {a, bad, c}, a is added, bad throws and c is skipped;
            // mEmptyIps ends false because one address exists.
            mEmptyIps = mInetAddresses.isEmpty();
            AlLog.wtf(e, "[HTTP-DNS] get ip form name error: %s", e.getMessage());
        }
    }

    /**
     * Convert IP string to InetAddress, then put it into address collection.
     *
     * @param i ip str.
     */
    public void addAddress(final String i) {
        try {
            // Same rule as addAddresses: if earlier addresses are present, a failure here leaves
            // the flag false.
            mEmptyIps = false;

            mInetAddresses.add(InetAddress.getByName(i));
        } catch (UnknownHostException e) {
            mEmptyIps = mInetAddresses.isEmpty();
            AlLog.wtf(e, "[HTTP-DNS] get ip form name error: %s", e.getMessage());
        }
    }

    /**
     * Check if the DNS Model meet all the requirements.
     * <strong>IMPORTANT</strong>
     * All checkings:
     * 1. has not error.
     * 2. not empty IPs.
     * 3. not expired yet.
     * <strong>IMPORTANT</strong>
     *
     * @return true for valid DNS Model, or false.
     */
    public boolean isValid() {
        // All three conditions must hold. An error model fails even with addresses, and a model
        // never given a TTL fails on time because mExpiredAt is 0.
        return mError == null && !mEmptyIps && System.currentTimeMillis() < mExpiredAt;
    }

    /**
     * Check if the DNS Model meet all the requirements except expiration checking.
     * <strong>IMPORTANT</strong>
     * All checkings:
     * 1. has not error.
     * 2. not empty IPs.
     * <strong>IMPORTANT</strong>
     *
     * @return true for available DNS Model, or false.
     */
    public boolean isAvailable() {
        // Drops the time check, so resolveAddress can accept a just-resolved model; reuse from the
        // cache still goes through isValid.
        return mError == null && !mEmptyIps;
    }

    /**
     * Make a mark for the empty IP(s) DNS model.
     */
    public void markEmpty() {
        // Only sets the flag. Stored addresses remain, and a later addAddress call clears the flag
        // again.
        mEmptyIps = true;
    }

    /**
     * Show the instance's fields' meaning.
     *
     * @return detail string.
     */
    @Override
    public String toString() {
        return "DnsModel{" +
                "mType=" + mType +
                ", mEmptyIps=" + mEmptyIps +
                ", mExpiredAt=" + mExpiredAt +
                ", mHostName='" + mHostName + '\'' +
                ", mInetAddresses=" + mInetAddresses +
                ", mError=" + mError +
                ", mErrorCode=" + mErrorCode +
                '}';
    }
}
