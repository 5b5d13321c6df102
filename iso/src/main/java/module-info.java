module cl.mivavel.iso
{
    // Transitive, so modules that read this one also read cl.mivavel.lib without requiring it
    // themselves.
    requires transitive cl.mivavel.lib;

    exports cl.mivavel.iso.iso8583;
    exports cl.mivavel.iso.amex8583;
    exports cl.mivavel.iso.vip8583;
}
