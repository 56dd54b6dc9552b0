/*
 * Immutable snapshot of one shop_items row as read by ShopManager.getShopItems. It does not follow
 * later changes in the database, such as a stock drop after a purchase.
 */
package fr.quavidor.shop.models;

public class ShopItem {
    
    private final int id;
    private final String material;
    private final String name;
    private final double price;
    private final int stock;
    
    public ShopItem(int id, String material, String name, double price, int stock) {
        this.id = id;
        this.material = material;
        this.name = name;
        this.price = price;
        this.stock = stock;
    }
    
    public int getId() {
        return id;
    }
    
    public String getMaterial() {
        return material;
    }
    
    public String getName() {
        return name;
    }
    
    public double getPrice() {
        return price;
    }
    
    // -1 : stock illimité
    public int getStock() {
        return stock;
    }
}
