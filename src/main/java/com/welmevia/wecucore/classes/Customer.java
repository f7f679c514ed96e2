/*
 * Mutable bean for a customer's id, name and email, read and written through getters and setters.
 */
package com.welmevia.wecucore.classes;

public class Customer {
    /**
     * Starts at 0 rather than null, so getCustomerId().longValue() on a fresh Customer gives 0
     * instead of throwing.
     */
    private Long customerId = 0L;
    private String customerName;
    private String customerEmail;

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }
}
