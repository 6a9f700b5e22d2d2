/*
 * Value object for one pricing option: a month count, a per-month price, a total price, an
 * optional pre-discount price and three flags. Five constructors cover common combinations and
 * leave unset fields at their defaults. Equality and hashing use every field except selected, so
 * two options that differ only in selection compare equal.
 */
package zoo.servicesvp.app.models;

import java.util.Objects;

public class Plan {


    int month;
    double pricePerMonth;
    /**
     * Total price, written from the price parameter by every constructor and by setPrice; the
     * capital letter is only the field's name.
     */
    double Price;
    /**
     * Stays 0.0, and discounted stays false, unless one of the two constructors taking
     * priceWithoutDiscount, or a setter, supplies them.
     */
    double priceWithoutDiscount = 0.0;
    boolean discounted = false;
    boolean mostPopular = false;
    /**
     * Left out of equals and hashCode, so toggling it through setSelected does not move a Plan
     * already stored as a HashSet element or HashMap key.
     */
    boolean selected = false;


    public Plan(int month, double pricePerMonth, double price) {
        this.month = month;
        this.pricePerMonth = pricePerMonth;
        Price = price;
    }

    public Plan(int month, double pricePerMonth, double price, boolean mostPopular) {
        this.month = month;
        this.pricePerMonth = pricePerMonth;
        Price = price;
        this.mostPopular = mostPopular;
    }

    public Plan(int month, double pricePerMonth, double price, boolean mostPopular, boolean selected) {
        this.month = month;
        this.pricePerMonth = pricePerMonth;
        Price = price;
        this.mostPopular = mostPopular;
        this.selected = selected;
    }

    /**
     * Discount constructor; mostPopular and selected keep their false defaults.
     */
    public Plan(int month, double pricePerMonth, double price, double priceWithoutDiscount, boolean discounted) {
        this.month = month;
        this.pricePerMonth = pricePerMonth;
        Price = price;
        this.priceWithoutDiscount = priceWithoutDiscount;
        this.discounted = discounted;
    }

    public Plan(int month, double pricePerMonth, double price, double priceWithoutDiscount, boolean discounted, boolean mostPopular, boolean selected) {
        this.month = month;
        this.pricePerMonth = pricePerMonth;
        Price = price;
        this.priceWithoutDiscount = priceWithoutDiscount;
        this.discounted = discounted;
        this.mostPopular = mostPopular;
        this.selected = selected;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Plan plan = (Plan) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, where plain ==
        // does the opposite in both cases.
        return month == plan.month && Double.compare(plan.pricePerMonth, pricePerMonth) == 0 && Double.compare(plan.Price, Price) == 0 && Double.compare(plan.priceWithoutDiscount, priceWithoutDiscount) == 0 && discounted == plan.discounted && mostPopular == plan.mostPopular;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the six fields equals compares; adding a field to one without the other
        // breaks the equals/hashCode contract.
        return Objects.hash(month, pricePerMonth, Price, priceWithoutDiscount, discounted, mostPopular);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public double getPricePerMonth() {
        return pricePerMonth;
    }

    public void setPricePerMonth(double pricePerMonth) {
        this.pricePerMonth = pricePerMonth;
    }

    public double getPrice() {
        return Price;
    }

    public void setPrice(double price) {
        Price = price;
    }

    public double getPriceWithoutDiscount() {
        return priceWithoutDiscount;
    }

    public void setPriceWithoutDiscount(double priceWithoutDiscount) {
        this.priceWithoutDiscount = priceWithoutDiscount;
    }

    public boolean isDiscounted() {
        return discounted;
    }

    public void setDiscounted(boolean discounted) {
        this.discounted = discounted;
    }

    public boolean isMostPopular() {
        return mostPopular;
    }

    public void setMostPopular(boolean mostPopular) {
        this.mostPopular = mostPopular;
    }
}
