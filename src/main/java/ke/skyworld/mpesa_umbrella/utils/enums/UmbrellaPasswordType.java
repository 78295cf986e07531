package ke.skyworld.mpesa_umbrella.utils.enums;

/**
 * No fields; name() returns the same text as each value below.
 */
public enum UmbrellaPasswordType {
    ENCRYPTED,
    CLEARTEXT,
}


/*
 *  Container to hold Umbrella UmbrellaPasswordType
 *
 * Template | Key | Value |
 *
 *          | ENCRYPTED   | ENCRYPTED |
 *          | CLEARTEXT   | CLEARTEXT |
 *
 */
