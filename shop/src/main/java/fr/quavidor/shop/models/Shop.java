/*
 * Immutable pair of a shop's owner UUID and name, as read by ShopManager.getShop.
 */
package fr.quavidor.shop.models;

public class Shop {
    
    private final String ownerUuid;
    private final String name;
    
    public Shop(String ownerUuid, String name) {
        this.ownerUuid = ownerUuid;
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
    
    public String getOwnerUuid() {
        return ownerUuid;
    }
}
