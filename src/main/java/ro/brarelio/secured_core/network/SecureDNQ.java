/*
 * Resolves host names for OkHttp through dnsjava instead of the system resolver. The first lookup
 * runs init, which installs a dnsjava default resolver spread over four fixed servers and parses
 * one fixed fallback address. lookup then returns a single address, falls back to that fixed
 * address for one API host when resolution fails, and otherwise rethrows or returns an empty list.
 */
package ro.brarelio.secured_core.network;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Dns;

import org.xbill.DNS.Address;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;

public class SecureDNQ implements Dns {
    private boolean mInitialized;
    private InetAddress mLiveApiStaticIpAddress;


    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // Runs only once per instance; the flag is set before the work, so a failed setup is not
        // retried.
        init();

        try {
            return Collections.singletonList(Address.getByName(hostname));
        } catch (UnknownHostException e) {
            // fall back to the fixed address of the live API host
            if ("api.shield.example".equals(hostname)) {
                if (mLiveApiStaticIpAddress != null) {
                    return Collections.singletonList(mLiveApiStaticIpAddress);
                }
            }
            throw e;
        } catch (Exception ex) {
            Log.w("DNS", "Couldn't lookup for hostname " + hostname + ":" + ex.getMessage());
        }
        return new ArrayList<>();
    }

    private void init() {
        if (mInitialized)
            return;

        mInitialized = true;

        try {
            mLiveApiStaticIpAddress = InetAddress.getByName("203.0.113.2");
        } catch (UnknownHostException e) {
            Log.w("DNS", "Couldn't initialize static IP address");
        }

        try {
            SimpleResolver one = new SimpleResolver("1.1.1.1");
            SimpleResolver two = new SimpleResolver("8.8.8.8");
            SimpleResolver three = new SimpleResolver("8.8.4.4");
            SimpleResolver four = new SimpleResolver("205.251.198.30");

            ExtendedResolver resolver = new ExtendedResolver(new Resolver[]{one, two, three, four});
            // Lookup.setDefaultResolver is static, so this changes resolution for every dnsjava
            // lookup in the process, not just for this instance.
            Lookup.setDefaultResolver(resolver);
        } catch (UnknownHostException e) {
            Log.e("DNS", "Couldn't initialize custom resolvers");
        } catch (Exception e) {
            Log.e("DNS", "Cannot initialize custom resolvers: " + e.getMessage());
        }
    }
}
