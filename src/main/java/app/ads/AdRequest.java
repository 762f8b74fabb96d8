/*
 * Builder-pattern request. Builder collects options into a v2_2 through chained calls, and build
 * wraps that v2_2 in a w2_2. Callers reach the w2_2 through getInternalRequest, as LoadAdTask does
 * when it passes the request to the view's delegate.
 */
package app.ads;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;

import java.util.Date;

import y4.v2_2;
import y4.w2_2;

public class AdRequest {
    protected final w2_2 internalRequest;

    protected AdRequest(Builder builder) {
        // Receives the builder's v2_2 object itself, together with null.
        internalRequest = new w2_2(builder.internalBuilder, null);
    }

    public final w2_2 getInternalRequest() {
        return this.internalRequest;
    }

    public static class Builder {
        protected final v2_2 internalBuilder = new v2_2();

        public Builder() {
            // Every new builder starts with a fixed string passed to v, the same call that
            // setRequestAgent makes with the caller's value.
            this.internalBuilder.v("B3EEABB8EE11C2BE770B684D95219ECB");
        }

        public Builder addKeyword(String keyword) {
            this.internalBuilder.t(keyword);
            return this;
        }

        public Builder addNetworkExtras(Class<?> cls, Bundle bundle) {
            this.internalBuilder.u(cls, bundle);
            // The fixed string is also passed to w only for AdMobAdapter extras whose bundle has
            // _emulatorLiveAds set to true. For AdMobAdapter a null bundle throws here, after it
            // has already been handed to u. For other classes the check stops at the class
            // comparison, so the bundle is not read.
            if (cls.equals(AdMobAdapter.class) && bundle.getBoolean("_emulatorLiveAds")) {
                this.internalBuilder.w("B3EEABB8EE11C2BE770B684D95219ECB");
            }
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }

        /**
         * Each deprecated setter passes its value straight to one v2_2 call. They are final, so
         * subclasses cannot change them.
         */
        @Deprecated
        public final Builder setRequestAgent(String requestAgent) {
            this.internalBuilder.v(requestAgent);
            return this;
        }

        @Deprecated
        public final Builder setBirthday(Date date) {
            this.internalBuilder.x(date);
            return this;
        }

        @Deprecated
        public final Builder setGender(int gender) {
            this.internalBuilder.a(gender);
            return this;
        }

        @Deprecated
        public final Builder setTestDevice(boolean testDevice) {
            this.internalBuilder.b(testDevice);
            return this;
        }

        @Deprecated
        public final Builder setTagForChildDirected(boolean childDirected) {
            this.internalBuilder.c(childDirected);
            return this;
        }
    }
}
