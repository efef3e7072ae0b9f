// Stand-in for the Maticoo ad SDK (an ad service that can't be had): the reward a rewarded video gives, as its ad
// names it ("reward": {"name": ..., "amount": ...}).
package com.vallania.sdk.ads.rewardads;

public class MaticooRewardInfo {
    private final String name;
    private final int amount;

    public MaticooRewardInfo(String name, int amount) {
        this.name = name;
        this.amount = amount;
    }

    @Override
    public String toString() {
        return amount + " " + name;
    }
}
