package app.dfu.manifest;

/**
 * The init_packet_data object of a DFU manifest file entry; none of its values are read.
 */
public class InitPacketData {
}
