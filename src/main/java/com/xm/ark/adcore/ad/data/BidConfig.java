/*
 * Holds bid price ranges as immutable BidRange values; each range pairs an int abscissa with a low
 * and a high price, stored exactly as given, with no ordering or bounds check.
 */
package com.xm.ark.adcore.ad.data;

/**
 * 竞价配置
 */
public class BidConfig {

    /**
     * 竞价价格区间
     */
    public static class BidRange {

        private final int abscissa;
        private final double bidPriceLow;
        private final double bidPriceHigh;

        public BidRange(int abscissa, double bidPriceLow, double bidPriceHigh) {
            this.abscissa = abscissa;
            this.bidPriceLow = bidPriceLow;
            this.bidPriceHigh = bidPriceHigh;
        }

        public int getAbscissa() {
            return abscissa;
        }

        public double getBidPriceLow() {
            return bidPriceLow;
        }

        public double getBidPriceHigh() {
            return bidPriceHigh;
        }
    }
}
