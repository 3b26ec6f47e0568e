/*
 * Carries a phone number and a pin as two mutable strings, both starting empty.
 */
package mvp.peekaboo.dev.model

class PhoneVerifyRequest {
    var phone = ""
    var pin = ""
}
