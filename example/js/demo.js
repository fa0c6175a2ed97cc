function demo() {
    return "demo";
}
