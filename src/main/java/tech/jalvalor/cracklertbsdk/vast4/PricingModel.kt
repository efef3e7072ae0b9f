package tech.jalvalor.cracklertbsdk.vast4

/** The pricing model of an ad's `<Pricing>`; an unknown one is read as CPM. */
enum class PricingModel {
    /**
     * PricingCreator reads these by name, so renaming one breaks reading a written Pricing.
     */
    CPM, CPC, CPE, CPV
}
