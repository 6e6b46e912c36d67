function check(value, config) {
    return value.length > 0;
}
