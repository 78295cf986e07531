package ke.skyworld.mpesa_umbrella.utils.enums;

/**
 * No fields; name() returns the same text as each value below.
 */
public enum UmbrellaServiceUrlStatus {
    ACTIVE,
    INACTIVE,
}


/*
 *  Container to hold Umbrella Service URL Status
 *
 * Template | Key | Value |
 *
 *          | ACTIVE    | ACTIVE |
 *          | INACTIVE  | INACTIVE |
 *
 */
