package ke.skyworld.mpesa_umbrella.utils.enums;

/**
 * These constants carry no fields; name() returns SANDBOX or PRODUCTION.
 */
public enum UmbrellaDeployment {
    SANDBOX,
    PRODUCTION,
}


/*
 *  Container to hold Umbrella Deployment
 */
